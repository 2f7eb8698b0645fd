/*
 * Describes one Bazel target in full: its label and kind, where it is declared (file, line,
 * macro), tags, visibility, size and the test flags, its sources, what it needs inside and outside
 * the workspace, what needs it, its tests and outputs, and an optional run configuration for its
 * verb.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * The dependents and dependencies counts are separate Int fields, and nothing here ties them to
 * the sizes of needs or neededBy.
 */
data class BazelTargetResponse(
    val project: String,                               // the workspace key
    val label: String,
    val kind: String,
    val verb: String? = null,                          // run, test or build
    val runTask: RunConfigurationRequest? = null,
    val file: String? = null,
    val line: Int? = null,
    val macro: String? = null,
    val tags: List<String> = emptyList(),
    val visibility: List<String> = emptyList(),
    val testOnly: Boolean = false,
    val flaky: Boolean = false,
    val size: String? = null,
    val sources: List<BazelSourceResponse> = emptyList(),
    val needs: List<BazelTargetRefResponse> = emptyList(),
    val outside: List<BazelTargetRefResponse> = emptyList(),     // needs outside the workspace
    val neededBy: List<BazelTargetRefResponse> = emptyList(),
    val dependents: Int = 0,
    val dependencies: Int = 0,
    val tests: List<BazelTargetRefResponse> = emptyList(),
    val testCount: Int = 0,
    val outputs: List<String> = emptyList(),
    val source: String,
    val partial: Boolean = false,
)
