package com.altatix.client.response

/** `state` is running, exited, failed, stopped or launch_failed. */
data class RunResponse(
    val id: String,
    val state: String,
    val exitCode: Int? = null,
    val startedAt: Long = 0,
    val endedAt: Long? = null,
    val cwd: String = ".",
    val command: String? = null,
)
