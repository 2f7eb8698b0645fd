/*
 * Wraps a list of problems that is empty when none are given.
 */
package com.altatix.client.response

data class ProblemsResponse(
    val problems: List<ProblemResponse> = emptyList(),
)
