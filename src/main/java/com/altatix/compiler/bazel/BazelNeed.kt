/*
 * Pairs a label with an attribute and an optional through value.
 */
package com.altatix.compiler.bazel

data class BazelNeed(
    val label: String,
    val attribute: String,
    val through: String? = null,
)
