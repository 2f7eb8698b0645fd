package com.altatix.client.response

/** The step that makes a unit's environment first (read as `build.setup` in BuildReadTool). */
data class BuildUnitSetupResponse(
    val reason: String,
    val command: String,
)
