package com.altatix.compiler

/**
 * A single buildable unit inside a workspace, identified by the tool that builds it
 * and its root directory relative to the workspace root.
 */
public data class BuildUnit(
  /** The id of the tool that builds this unit. */
  val tool: String,
  /** Directory of the unit relative to the workspace root; `""` means the root itself. */
  val dir: String,
  /** The build manifest that marks the unit. */
  val manifest: String,
  /** A printable name. */
  val name: String,
) {
  /** A `tool:dir` key, with `.` standing for the workspace root. */
  public val id: String get() = "$tool:${dir.ifEmpty { "." }}"
}
