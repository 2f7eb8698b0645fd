/*
 * Marks one unread spot by file name and line number alone.
 */
package com.altatix.compiler.bazel

data class BazelRcUnread(
    val file: String,
    val line: Int
)
