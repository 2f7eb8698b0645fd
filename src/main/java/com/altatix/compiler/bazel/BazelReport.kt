/*
 * Carries an outcome that defaults to null and a string-to-string map of texts that defaults to
 * empty.
 */
package com.altatix.compiler.bazel

data class BazelReport(
    val outcome: BazelOutcome? = null,
    val texts: Map<String, String> = emptyMap()
)
