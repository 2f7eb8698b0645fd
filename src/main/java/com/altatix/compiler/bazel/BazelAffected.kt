package com.altatix.compiler.bazel

/**
 * What a change set in a Bazel workspace touches.
 */
public data class BazelAffected(
  /** Changed files. */
  val files: List<BazelChangedFile>,
  /** Directly affected targets. */
  val direct: List<String>,
  /** All affected targets. */
  val targets: List<String>,
  /** Affected test targets. */
  val tests: List<String>,
  /** Whether the change affects everything. */
  val everything: Boolean,
)
