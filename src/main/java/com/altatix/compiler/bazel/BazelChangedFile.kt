/*
 * Holds one changed file's path, a how string and its target labels, which default to an empty
 * list.
 */
package com.altatix.compiler.bazel

data class BazelChangedFile(
    val path: String,
    val how: String,
    val targets: List<String> = emptyList(),
) {
    companion object {
        const val SOURCE = "source"

        const val PACKAGE = "package"

        const val EVERYTHING = "everything"

        const val UNLISTED = "unlisted"
    }
}
