package com.altatix.compiler.metrics

/** Where a task is registered and why it runs. */
data class TaskOrigin(
  val line: Int,
  val why: String,
  val top: Boolean = false,
)
