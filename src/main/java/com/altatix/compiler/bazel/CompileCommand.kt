package com.altatix.compiler.bazel

/**
 * Represents a single entry (command) in the JSON Compilation Database.
 */
data class CompileCommand(
    val directory: String,
    val file: String,
    val arguments: List<String>,
    val output: String? = null
)
