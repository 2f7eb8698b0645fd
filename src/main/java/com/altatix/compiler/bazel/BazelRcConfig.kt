/*
 * Holds one named config with its commands, options, expands and the file and line where it sits.
 */
package com.altatix.compiler.bazel

data class BazelRcConfig(
    val name: String,
    val commands: List<String>,
    val options: List<BazelRcOption>,
    val expands: List<String>,
    val file: String,
    val line: Int
)
