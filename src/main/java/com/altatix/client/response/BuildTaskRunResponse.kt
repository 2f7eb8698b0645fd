/*
 * One run of a task: id and start time, with an optional outcome, duration and reason.
 */
package com.altatix.client.response

data class BuildTaskRunResponse(
    val id: String,
    val startedAt: Long,
    val outcome: String? = null,
    val durationMs: Long? = null,
    val reason: String? = null,
)
