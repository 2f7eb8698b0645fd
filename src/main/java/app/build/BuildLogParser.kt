package app.build

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan
import java.nio.file.Path

/**
 * [MetricsHook] for builds measured from a plain xcodebuild log. Every measure is parsed out of the
 * build log streamed line-by-line into a [BuildLogCollector].
 *
 * Target names come from the `(in target 'X' from project 'Y')` suffix xcodebuild emits on command
 * lines; failed targets from the indented lines after `The following build commands failed:`; phase
 * durations from the summary's per-phase timing rows.
 */
class BuildLogParser : MetricsHook {
    /**
     * The path is not read; each call returns a fresh collector, so parsed state never carries
     * over from one log to another.
     */
    override fun locate(path: Path): MeasureSource = BuildLogCollector()

    class BuildLogCollector : MeasureSource {
        private val builtTargets = linkedSetOf<String>()
        private val failedTargets = linkedSetOf<String>()
        private val phaseTimings = mutableListOf<BuildPhaseResponse>()
        // Set by the failure banner and never cleared, so every later tab-indented target line
        // counts as failed.
        private var inFailureSection = false

        override fun onLine(line: String) {
            if (line.startsWith("The following build commands failed:")) {
                inFailureSection = true
                return
            }
            // Checked before the target pattern. "Compile (12 tasks) | 3.4567 seconds" becomes
            // "Compile (12 tasks)" at 3456 ms, because the fraction below a millisecond is
            // truncated.
            Patterns.taskSummaryRegex.matchEntire(line.trim())?.let { match ->
                val (phase, taskCount, plural, seconds) = match.destructured
                phaseTimings +=
                    BuildPhaseResponse(
                        name = "$phase ($taskCount task$plural)",
                        durationMs = (seconds.toDouble() * 1000).toLong(),
                    )
                return
            }
            val target = Patterns.targetRegex.find(line) ?: return
            val name = target.groupValues[1]
            // After the failure banner, tab-indented target lines list the failed targets.
            if (inFailureSection && line.startsWith("\t")) failedTargets += name else builtTargets += name
        }

        // A target seen as both built and failed appears once, at its first-seen position, and is
        // marked failed.
        override fun measure(span: BuildSpan): BuildMeasurement {
            val targets =
                (builtTargets + failedTargets).map { name ->
                    BuildStepResponse(
                        name = name,
                        kind = "target",
                        outcome = if (name in failedTargets) "failed" else "built",
                    )
                }
            // Rows that truncated to 0 ms are dropped, and the rest are listed longest first.
            return BuildMeasurement(
                steps = targets,
                phases = phaseTimings.filter { it.durationMs > 0 }.sortedByDescending { b -> b.durationMs },
            )
        }
    }

    private companion object Patterns {
        // Timing summary rows: "<Phase> (<n> task[s]) | <seconds> seconds".
        val taskSummaryRegex = Regex("""^([A-Za-z][A-Za-z0-9 ]*?) \((\d+) task(s?)\) \| (\d+(?:\.\d+)?) seconds$""")

        // The "(in target 'X' from project 'Y')" suffix on xcodebuild command lines.
        val targetRegex = Regex("""\(in target '([^']+)' from project '[^']*'\)\s*$""")
    }

    // The outcome is returned unchanged.
    override fun resolve(
        config: LaunchConfig,
        path: Path,
    ): LaunchConfig = config
}
