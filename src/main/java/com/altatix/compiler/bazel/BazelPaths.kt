/*
 * Pairs a list of step sequences with one long total.
 */
package com.altatix.compiler.bazel

data class BazelPaths(
    val paths: List<List<BazelStep>>,
    val total: Long,
)
