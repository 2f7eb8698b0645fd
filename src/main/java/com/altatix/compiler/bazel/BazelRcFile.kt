/*
 * Pairs the parsed lines with a list of unread integers, which is empty unless one is given.
 */
package com.altatix.compiler.bazel

data class BazelRcFile(
    val lines: List<BazelRcLine>,
    val unread: List<Int> = emptyList()
)
