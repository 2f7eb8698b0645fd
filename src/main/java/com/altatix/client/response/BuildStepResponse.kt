package com.altatix.client.response

/** One step of a measured build. The order of the first seven parameters is fixed by the positional
 *  calls in ActionGraphInjector and MavenMeter. */
data class BuildStepResponse(
    val name: String,
    val target: String? = null,                        // what the step belongs to: target, project, module or crate
    val kind: String,
    val outcome: String,                               // built, failed, cached, up-to-date, skipped, ...
    val durationMs: Long? = null,
    val startOffsetMs: Long? = null,
    val reason: String? = null,                        // text explaining the outcome
    val mnemonic: String? = null,                      // Bazel action mnemonics
)
