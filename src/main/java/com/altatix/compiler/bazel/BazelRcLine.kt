/*
 * Records one line's command, an optional config name that may be null, its words and its line
 * number.
 */
package com.altatix.compiler.bazel

data class BazelRcLine(
    val command: String,
    val config: String?,
    val words: List<String>,
    val line: Int
)
