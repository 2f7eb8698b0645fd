package com.altatix.client.request

/**
 * How a run starts. `mode` is "exec" (run [executable] with [args]), "shell" (run the shell text
 * [command] with [interpreter], e.g. "/bin/sh") or "group" (a group launch; never run directly).
 */
data class RunLaunch(
    val mode: String = "exec",
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val interpreter: String? = null,
    val command: String? = null,
    val steps: List<String> = emptyList(),
)
