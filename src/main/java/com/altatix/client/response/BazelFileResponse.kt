/*
 * Describes one file in a Bazel workspace: its package and BUILD file, the targets that own it,
 * tests with their count, the affected count, and an optional run configuration.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * Only path is required, so a response may carry just the path with every other field left at its
 * default.
 */
data class BazelFileResponse(
    val path: String,
    val project: String? = null,                       // the workspace key
    val how: String? = null,
    val owners: List<BazelTargetRefResponse> = emptyList(),
    val pkg: String? = null,                           // "//dir"
    val build: String? = null,                         // the package's BUILD file
    val tests: List<BazelTargetRefResponse> = emptyList(),
    val testCount: Int = 0,
    val affected: Int = 0,
    val runTests: RunConfigurationRequest? = null,
    val source: String? = null,
    val partial: Boolean = false,
)
