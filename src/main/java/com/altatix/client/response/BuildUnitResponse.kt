package com.altatix.client.response

/** A build unit and its last build: `state` is passed, failed, installing, building, waiting or "". */
data class BuildUnitResponse(
    val id: String,
    val tool: String,
    val label: String,
    val icon: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val state: String = "",
    val command: List<String> = emptyList(),
    val hint: String? = null,
    val errors: Int = 0,
    val warnings: Int = 0,
    val setup: BuildUnitSetupResponse? = null,
)
