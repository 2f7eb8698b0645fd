package app.build

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan

/** Converts a parsed [BuildMeasurement] into the wire response. */
internal object BuildResponses {

    /**
     * Builds a measure response: counts step outcomes, derives the cache-hit ratio, and orders
     * the steps.
     */
    fun toMeasureResponse(
        id: String,
        unit: String,
        kind: String,
        span: BuildSpan,
        status: String,
        measurement: BuildMeasurement,
    ): BuildMeasureResponse {
        // Counts each distinct outcome string as emitted by the source; an empty step list gives
        // an empty map.
        val breakdown = measurement.steps.groupingBy { it.outcome }.eachCount()
        // Duration is clamped at zero so an end time earlier than the start never reports a
        // negative total.
        return BuildMeasureResponse(
            id = id,
            unit = unit,
            kind = kind,
            startedAt = span.startedAt,
            endedAt = span.endedAt,
            status = status,
            totalDurationMs = (span.endedAt - span.startedAt).coerceAtLeast(0),
            measured = measurement.measured,
            byOutcome = breakdown,
            cacheHitRatio = cacheHitRatio(breakdown),
            phases = measurement.phases,
            steps = sortSteps(measurement.steps),
        )
    }

    /** Share of artifacts served from cache (`cached` + `up-to-date`); null when there are no built or reused ones. */
    fun cacheHitRatio(breakdown: Map<String, Int>): Double? {
        val rebuilt = breakdown["built"] ?: 0
        val reused = (breakdown["cached"] ?: 0) + (breakdown["up-to-date"] ?: 0)
        // Only built, cached and up-to-date count here, so failed steps are ignored. For example,
        // 1 built, 2 cached and 1 up-to-date give 3 / 4 = 0.75.
        return if (rebuilt + reused == 0) null else reused.toDouble() / (rebuilt + reused)
    }

    /** Orders steps: timed ones before untimed ones, slowest first, then by name. */
    fun sortSteps(steps: List<BuildStepResponse>): List<BuildStepResponse> =
        steps.sortedWith(
            compareBy<BuildStepResponse>({ it.durationMs == null }, { -(it.durationMs ?: 0) }, { it.name }),
        )
}
