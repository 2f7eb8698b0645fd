/*
 * Records one measured build: its unit and kind, start and end times, status and total duration,
 * with breakdowns by outcome, phase and step.
 */
package com.altatix.client.response

/**
 * cacheHitRatio stays null when not given; measured defaults to false.
 */
data class BuildMeasureResponse(
    val id: String,
    val unit: String,
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val status: String,
    val totalDurationMs: Long,
    val measured: Boolean = false,
    val byOutcome: Map<String, Int> = emptyMap(),
    val cacheHitRatio: Double? = null,
    val phases: List<BuildPhaseResponse> = emptyList(),
    val steps: List<BuildStepResponse> = emptyList(),
    val subjectKind: String? = null,
    val subjectName: String? = null,
    val selector: String? = null,
)
