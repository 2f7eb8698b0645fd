/*
 * Holds one rule as plain data; as a data class it gets equality, hashCode, copy and toString from
 * all its constructor properties.
 */
package com.altatix.compiler.bazel

/**
 * Only label and kind are required; every other property defaults to null, false or an empty list.
 */
data class BazelRule(
    val label: String,
    val kind: String,
    val file: String? = null,
    val line: Int? = null,
    val macro: String? = null,
    val sources: List<BazelSource> = emptyList(),
    val needs: List<BazelNeed> = emptyList(),
    val outside: List<BazelNeed> = emptyList(),
    val outputs: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val visibility: List<String> = emptyList(),
    val testOnly: Boolean = false,
    val flaky: Boolean = false,
    val size: String? = null,
    val runs: String? = null,
)
