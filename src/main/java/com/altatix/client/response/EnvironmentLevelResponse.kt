package com.altatix.client.response

/** An element of [EnvironmentResponse.levels]; `target` is the file that holds the level. */
data class EnvironmentLevelResponse(
    val key: String,
    val label: String,
    val target: String? = null,
    val note: String? = null,
)
