package com.altatix.compiler.bazel

data class BazelTargetOutcome(
    /** Target label, e.g. `//pkg:name`. */
    val label: String,
    /** Rule kind, e.g. `java_library rule`. Null when unknown. */
    val kind: String? = null,
    /** Final disposition: "built", "failed", "skipped", "not built". */
    val state: String = NOT_BUILT,
    /** Configuration id. Null when unknown. */
    val configuration: String? = null,
    /** Reported causes. Empty when none were reported. */
    val causes: List<String> = emptyList(),
    /** Reason given for the outcome. Null when none was given. */
    val reason: String? = null,
    /** Blamed deps. May overlap [causes]. */
    val blamed: List<String> = emptyList(),
    /** Output paths. Empty when none were reported. */
    val outputs: List<String> = emptyList(),
) {
    /**
     * State is a plain string, so compare it against these constants. A new outcome stays
     * NOT_BUILT until another state is set.
     */
    companion object {
        const val BUILT = "built"
        const val FAILED = "failed"
        const val SKIPPED = "skipped"
        const val NOT_BUILT = "not built"
    }
}
