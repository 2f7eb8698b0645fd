/*
 * Reports what changed files affect in a Bazel workspace: each file with how it maps to targets,
 * the direct and full target lists with their counts, the tests, and an optional run configuration
 * for them.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * Only project and source are required; lists default to empty, counts to 0, and flags to false.
 */
data class BazelAffectedResponse(
    val project: String,                               // the workspace key
    val files: List<BazelChangedFileResponse> = emptyList(),
    val direct: List<BazelTargetRefResponse> = emptyList(),
    val targets: List<BazelTargetRefResponse> = emptyList(),
    val targetCount: Int = 0,
    val tests: List<BazelTargetRefResponse> = emptyList(),
    val testCount: Int = 0,
    val runTests: RunConfigurationRequest? = null,
    val everything: Boolean = false,
    val source: String,
    val partial: Boolean = false,
)
