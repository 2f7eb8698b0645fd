package com.altatix.compiler.bazel

/** Outcome of one invocation. */
data class BazelOutcome(
    val command: String? = null,
    val version: String? = null,
    val workspace: String? = null,
    val execRoot: String? = null,
    val patterns: List<String> = emptyList(),

    val exit: String? = null,
    val code: Int? = null,
    val failure: String? = null,

    val startedMillis: Long? = null,
    val finishedMillis: Long? = null,

    val targets: List<BazelTargetOutcome> = emptyList(),
    val failures: List<BazelFailedAction> = emptyList(),
    val aborts: List<BazelAbort> = emptyList(),
    val tests: List<BazelTestOutcome> = emptyList(),

    val metrics: BazelBuildFigures? = null,
) {
    /** True once an exit status has been recorded. */
    val finished: Boolean get() = exit != null
}
