package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.RunResponse
import com.altatix.compiler.metrics.BuildSpan
import java.nio.file.Path

/**
 * One run's record. It owns the live log routing (`appendLog`) and, when the run ends, hands the span to
 * the [BuildMetrics] to measure, then persists the result.
 */
class RunTracker(
    override val definition: RunConfigurationRequest,
    private val metrics: BuildMetrics,
    private val projectPath: Path,
    private val projectName: String,
    private val catalog: BuildUnitCatalog,
    private val clock: () -> Long,
) : RunListener {
    // One buffer per stream target, created on first output.
    private val logsByTarget = mutableMapOf<String, LogBuffer>()

    // Terminal callback issued upon run stop
    override fun onRunFinished(response: RunResponse) {
        // Buffers are flushed first so buffered output reaches the sink even when the run is
        // discarded below.
        logsByTarget.values.forEach { it.flush() }
        if (response.state == "launch_failed") {
            // A failed launch is discarded rather than measured.
            metrics.clearMetrics()
            return
        }
        // Any state other than these two, including an unrecognized one, is recorded as failed.
        val status =
            when (response.state) {
                "exited" -> "passed"
                "stopped" -> "stopped"
                else -> "failed"
            }
        // A run with no end time is measured up to the current clock reading.
        val measure =
            metrics.measure(
                runId = response.id,
                span = BuildSpan(startedAt = response.startedAt, endedAt = response.endedAt ?: clock()),
                status = status,
            )
        // Stored as a "run" subject, carrying the project name and the launched command.
        catalog.saveMeasure(
            projectPath,
            measure.copy(subjectKind = "run", subjectName = projectName, selector = response.command),
        )
    }

    override fun appendLog(
        target: String,
        line: String,
    ) {
        // The sink is requested once per target, on its first line, and later lines reuse that
        // buffer.
        logsByTarget.getOrPut(target) { LogBuffer(metrics.outputSink()) }.append(line)
    }
}
