/*
 * Names one build phase with its duration in milliseconds.
 */
package com.altatix.client.response

data class BuildPhaseResponse(
    val name: String,
    val durationMs: Long,
)
