package com.altatix.compiler.bazel

// One failed Bazel action.
data class BazelFailedAction(
    val id: String,
    val label: String? = null,
    val mnemonic: String? = null,
    val exitCode: Int? = null,
    val stderr: String? = null,
    val stdout: String? = null,
    val output: String? = null,
    val message: String? = null,
    val blocked: List<String> = emptyList(),
)
