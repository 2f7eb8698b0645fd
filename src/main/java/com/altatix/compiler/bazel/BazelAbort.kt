package com.altatix.compiler.bazel

/**
 * An abort reported by Bazel, with its optional label, reason and description and the
 * causes given for it.
 */
public data class BazelAbort(
  val label: String? = null,
  val reason: String? = null,
  val description: String? = null,
  val causes: List<String> = emptyList(),
)
