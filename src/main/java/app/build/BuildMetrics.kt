package app.build

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

/**
 * One build's metrics coordinator. It adds the metrics hook to the build's launch, hands the build's
 * output lines to the registered [MeasureSource], and turns its measurement into a [BuildMeasureResponse].
 * A measurement that fails never fails the build.
 */
class BuildMetrics(
    private val buildUnit: BuildUnit,
    private val hook: MetricsHook?,
    private val metricsDir: Path,
) {
    /** Where this build's report is read from, or null when it was not instrumented. */
    private var measureSource: MeasureSource? = null

    /**
     * Adds the metrics hook to [launch], or returns it unchanged when there is no hook or adding it fails.
     */
    fun instrument(launch: LaunchConfig): LaunchConfig {
        // With no hook, measureSource stays null: output lines are ignored and measure() returns
        // BuildMeasurement.NONE.
        val resolver = hook ?: return launch
        // If any step fails, the launch is returned as passed in and no source is kept.
        return guard("instrument the check", launch) {
            // The directory may only ever hold this build's report, so empty it first.
            emptyDirectory()
            // The hook writes into the directory, so it has to exist.
            Files.createDirectories(metricsDir)
            // The source is recorded only after resolve returned.
            resolver.resolve(launch, metricsDir).also {
                measureSource = resolver.locate(metricsDir)
            }
        }
    }

    /**
     * The [OutputParser] that hands each line of this build's output to the registered [MeasureSource].
     * It never reports a diagnostic.
     */
    fun outputSink(): OutputParser = object : OutputParser {
        override fun parseLine(line: String): List<Diagnostic> {
            // Before instrumenting, or after a failure or clearMetrics, lines are ignored.
            val source = measureSource ?: return emptyList()
            // A throwing handler drops the source, so later lines are skipped for this build.
            guard("read a line", Unit) { source.onLine(line) }
            return emptyList() // a measurement never becomes a diagnostic
        }
    }

    /**
     * Reads the whole report and forgets it. A report that cannot be read becomes
     * [BuildMeasurement.NONE] and the measure is sent anyway.
     */
    fun measure(runId: String, span: BuildSpan, status: String): BuildMeasureResponse {
        val source = measureSource
        val measurement = source
            ?.let { guard("read the build's report", BuildMeasurement.NONE) { it.measure(span) } }
            ?: BuildMeasurement.NONE
        // Cleared after reading, so a second measure() for this build gets BuildMeasurement.NONE.
        clearMetrics()
        return BuildResponses.toMeasureResponse(runId, buildUnit.id, buildUnit.tool, span, status, measurement)
    }

    /** Empties the metrics directory, keeping the directory itself. */
    private fun emptyDirectory() {
        // A missing directory has nothing to empty.
        if (!Files.isDirectory(metricsDir)) return
        // Deepest paths first, so each directory is already empty when it is deleted.
        Files.walk(metricsDir).use { paths ->
            paths.sorted(Comparator.reverseOrder()).filter { it != metricsDir }.forEach(Files::deleteIfExists)
        }
    }

    /** Forgets the report and empties the metrics directory. A failure to empty it is only logged. */
    fun clearMetrics() {
        measureSource = null
        try {
            // clearMetrics never throws, so cleanup cannot fail the build.
            emptyDirectory()
        } catch (t: Throwable) {
            System.err.println(
                "Build metrics: could not empty ${metricsDir.fileName} for ${buildUnit.id}: " +
                    "${t::class.simpleName}",
            )
        }
    }

    // The one place a measurement is allowed to fail: the failure is logged, the source is forgotten and [fallback] is returned.
    private fun <T> guard(what: String, fallback: T, block: () -> T): T = try {
        block()
    } catch (t: Exception) {
        System.err.println(
            "Build metrics: could not $what for ${buildUnit.id}; the build is kept with its " +
                "wall time only. ${t::class.simpleName}: ${t.message}",
        )
        // One failure stops all later reads for this build.
        measureSource = null
        fallback
    }
}
