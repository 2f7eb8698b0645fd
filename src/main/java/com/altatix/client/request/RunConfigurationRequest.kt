package com.altatix.client.request

/** A run to start: its name, launch, working directory (project-relative, "." for the root), extra
 *  environment, and the tool it belongs to (e.g. "gradle", "cmake", "xcode"). */
data class RunConfigurationRequest(
    val name: String,
    val launch: RunLaunch,
    val cwd: String = ".",
    val env: Map<String, String> = emptyMap(),
    val kind: String? = null,
)
