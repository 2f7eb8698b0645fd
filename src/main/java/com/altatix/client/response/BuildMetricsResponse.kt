/*
 * Wraps a list of measured builds, empty when none are given.
 */
package com.altatix.client.response

data class BuildMetricsResponse(
    val measures: List<BuildMeasureResponse> = emptyList(),
)
