/*
 * Problems found in one file at a given revision, with the time taken in ms.
 */
package com.altatix.client.response

data class LiveProblemsResponse(
    val file: String,
    val revision: Long,
    val languages: String,
    val problems: List<ProblemResponse> = emptyList(),
    val elapsedMs: Long,
)
