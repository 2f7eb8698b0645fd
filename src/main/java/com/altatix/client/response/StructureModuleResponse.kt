package com.altatix.client.response

/** A Gradle module: `path` like ":a:b". */
data class StructureModuleResponse(
    val path: String,
    val name: String,
    val dir: String,
    val application: Boolean = false,
)
