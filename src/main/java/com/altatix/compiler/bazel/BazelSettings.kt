/*
 * Bundles seven lists of settings data as one value.
 */
package com.altatix.compiler.bazel

/**
 * Every list defaults to empty, so BazelSettings() with no arguments holds no entries at all.
 */
data class BazelSettings(
    val configs: List<BazelRcConfig> = emptyList(),
    val always: List<BazelRcOption> = emptyList(),
    val files: List<String> = emptyList(),
    val unread: List<BazelRcUnread> = emptyList(),
    val missing: List<String> = emptyList(),
    val loop: List<String> = emptyList(),
    val outside: List<String> = emptyList(),
)
