/*
 * Holds one option's text along with its command and the file and line it came from.
 */
package com.altatix.compiler.bazel

data class BazelRcOption(
    val command: String,
    val text: String,
    val file: String,
    val line: Int
)
