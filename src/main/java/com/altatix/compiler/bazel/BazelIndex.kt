/*
 * Bundles a list of Bazel rules with a source tag, which is SYNC unless given, and a partial flag
 * that defaults to false.
 */
package com.altatix.compiler.bazel

data class BazelIndex(
    val rules: List<BazelRule>,
    val source: String = SYNC,
    val partial: Boolean = false,
) {
    companion object {
        const val SYNC = "sync"
        const val FILES = "files"

        const val STORE_KEY = "index"
    }
}
