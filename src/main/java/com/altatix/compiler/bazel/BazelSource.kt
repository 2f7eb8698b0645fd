/*
 * Pairs a source path with an attribute string, both required.
 */
package com.altatix.compiler.bazel

data class BazelSource(
    val path: String,
    val attribute: String,
)
