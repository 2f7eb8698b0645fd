package com.altatix.compiler.bazel

/**
 * Zero and null defaults mean nothing was reported yet. A runs or shards value of zero is a count,
 * not a 1-based number like those in BazelTestTry.
 */
data class BazelTestOutcome(
    /** Target label, e.g. `//pkg:name`. */
    val label: String,
    /** e.g. `PASSED`, `FAILED`, or `FLAKY`. Null if no run reported yet. */
    val status: String? = null,
    /** True when a cached result was reused instead of running. */
    val cached: Boolean = false,
    /** Total duration across all runs/shards/attempts. */
    val millis: Long = 0,
    /** Number of runs reported. */
    val runs: Int = 0,
    /** Number of shards per run. */
    val shards: Int = 0,
    /** Attempt count. May exceed [tries].size. */
    val attempts: Int = 0,
    /** Per-(run, shard, attempt) breakdown. */
    val tries: List<BazelTestTry> = emptyList(),
    /** Path of the combined test.log; null when unknown. */
    val log: String? = null,
    /** Path of test.xml; null when missing. */
    val xml: String? = null,
)
