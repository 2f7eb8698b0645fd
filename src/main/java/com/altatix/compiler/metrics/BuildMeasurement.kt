/*
 * Holds the step and phase responses recorded for a build; both lists default to empty, so NONE
 * reports nothing measured.
 */
package com.altatix.compiler.metrics

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse

/**
 * Steps and phases measured for a build.
 */
data class BuildMeasurement(
    val steps: List<BuildStepResponse> = emptyList(),
    val phases: List<BuildPhaseResponse> = emptyList(),
) {
    /**
     * True if either list has at least one entry.
     */
    val measured: Boolean get() = steps.isNotEmpty() || phases.isNotEmpty()

    companion object {
        val NONE = BuildMeasurement()
    }
}
