/*
 * Pairs a required label with an attribute that defaults to null.
 */
package com.altatix.compiler.bazel

data class BazelStep(
    val label: String,
    val attribute: String? = null,
)
