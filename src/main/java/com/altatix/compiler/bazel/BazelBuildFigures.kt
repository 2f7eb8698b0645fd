package com.altatix.compiler.bazel

/**
 * Numbers from a Bazel build. Every count and duration defaults to 0 and every collection to
 * empty.
 */
public data class BazelBuildFigures(
  val actionsCreated: Long = 0,
  val actionsExecuted: Long = 0,
  val actions: List<BazelActionCount> = emptyList(),
  /** Runner name to count. */
  val runners: Map<String, Long> = emptyMap(),
  val cacheHits: Long = 0,
  val cacheMisses: Long = 0,
  val packagesLoaded: Long = 0,
  val targetsConfigured: Long = 0,
  val wallMillis: Long = 0,
  val cpuMillis: Long = 0,
  val analysisMillis: Long = 0,
  /** How long the execution phase took. */
  val executionMillis: Long = 0,
  /** Length of the critical path. */
  val criticalPathMillis: Long = 0,
)
