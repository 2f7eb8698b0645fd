package com.altatix.compiler.bazel

/**
 * With its defaults, an instance is the first attempt of shard 1 in run 1, with no status.
 */
data class BazelTestTry(
    /** 1-based run number. */
    val run: Int = 1,
    /** 1-based shard number within the run. */
    val shard: Int = 1,
    /** 1-based attempt within the shard (2+ means retry). */
    val attempt: Int = 1,
    /** e.g. `PASSED`, `FAILED`, `FLAKY`. */
    val status: String? = null,
    val cached: Boolean = false,
    val millis: Long = 0,
    /** Path of this attempt's combined test.log; null when unknown. */
    val log: String? = null,
    /** Path of this attempt's test.xml; null when missing. */
    val xml: String? = null,
)
