/*
 * One sync: kind, start and end times, millis, optional task, and outcome.
 */
package com.altatix.client.response

data class ServerSyncResponse(
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val millis: Long,
    val task: String? = null,
    val outcome: String,
)
