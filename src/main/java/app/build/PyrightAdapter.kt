package app.build

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan
import java.nio.file.Path

import kotlin.math.roundToLong

/**
 * [MetricsHook] for Pyright type checking. When the launch mode is `exec`, the base name of
 * `config.launch.executable` contains `pyright` and `--stats` is not already present, prepends
 * `--stats` so [PyrightLogParser] can read the timing section from stdout. Runs that pass a flag
 * listed in [skipFlags] (watch mode, JSON output, etc.) are left untouched.
 */
class PyrightAdapter(private val projectDir: String) : MetricsHook {
    override fun resolve(
        config: LaunchConfig,
        path: Path,
    ): LaunchConfig {
        // A launch with no executable is returned unchanged.
        val executable = config.launch.executable ?: return config
        if (config.launch.mode != "exec") return config
        // This is a substring test on the file name only, so any executable whose name contains
        // `pyright` qualifies.
        if (!baseName(executable).contains("pyright")) return config
        // This check keeps `--stats` from being added twice.
        if (config.launch.args.contains("--stats")) return config
        // This is an exact match per argument, so a combined form such as `--outputjson=x` is not
        // skipped.
        if (config.launch.args.any { it in skipFlags }) return config

        // `--stats` goes first so it stays ahead of any positional arguments the caller passed.
        val args = listOf("--stats") + config.launch.args
        // Every field except the args is carried over from the incoming config.
        return LaunchConfig(
            launch = config.launch.copy(args = args),
            provider = config.provider,
            env = config.env,
            label = config.label,
            successCodes = config.successCodes,
        )
    }

    override fun locate(path: Path): MeasureSource = PyrightLogParser(projectDir)

    /**
     * [MeasureSource] that folds Pyright's plain-text output into a single project-level
     * [BuildStepResponse] and a list of [BuildPhaseResponse] phases.
     *
     * Tracks the total elapsed time on the `Completed in ...sec` line, the result-summary line
     * (`N errors, M warnings, K informations`) for the status, the file counts
     * (`Total files parsed and bound` / `Total files checked`) for the step detail, and the
     * optional `Timing stats` block (present when `--stats` passes) for per-phase timings.
     */
    private class PyrightLogParser(private val projectName: String) : MeasureSource {
        private var totalMs: Long? = null
        private var errors: Int = 0
        private var parsedFiles: String? = null
        private var checkedFiles: String? = null
        private var inTimingSection = false
        private val phases = mutableListOf<BuildPhaseResponse>()

        override fun onLine(line: String) {
            // Each line is tested against every pattern, and a later match overwrites an earlier
            // one, so the last summary or timing line wins.
            PyrightAdapter.timingRegex.matchEntire(line)?.let {
                totalMs = parseMillis(it.groupValues[1])
            }
            PyrightAdapter.summaryRegex.matchEntire(line)?.let {
                // A digit run too long for an Int gives 0 errors, so the step counts as built.
                errors = it.groupValues[1].toIntOrNull() ?: 0
            }
            PyrightAdapter.parsedFilesRegex.matchEntire(line)?.let {
                parsedFiles = it.groupValues[1]
            }
            PyrightAdapter.checkedFilesRegex.matchEntire(line)?.let {
                checkedFiles = it.groupValues[1]
            }
            // The "Timing stats" header enables phase parsing for the rest of the output.
            if (line.trim() == "Timing stats") {
                // The flag is never cleared, so every later line is checked as a possible phase
                // row.
                inTimingSection = true
            }
            if (inTimingSection) {
                PyrightAdapter.phaseRegex.matchEntire(line)?.let { m ->
                    val label = m.groupValues[1].trim()
                    // `[\d.]+` also accepts text like `1.2.3`, which does not parse; such a row is
                    // kept with 0 ms.
                    phases.add(BuildPhaseResponse(label, parseMillis(m.groupValues[2]) ?: 0L))
                }
            }
        }

        override fun measure(span: BuildSpan): BuildMeasurement {
            val ms = totalMs
            // Without a total time or any phase, the run reports no measurement, even if file
            // counts were seen.
            if (ms == null && phases.isEmpty()) return BuildMeasurement.NONE
            val detailParts =
                listOfNotNull(
                    parsedFiles?.let { "$it files parsed and bound" },
                    checkedFiles?.let { "$it checked" },
                )
            // An empty project dir is shown as `.`.
            val name = projectName.ifEmpty { "." }
            val step =
                BuildStepResponse(
                    name = name,
                    target = name,
                    kind = "project",
                    outcome = if (errors > 0) "failed" else "built",
                    durationMs = ms,
                    reason = detailParts.joinToString(", ").ifEmpty { null },
                )
            return BuildMeasurement(steps = listOf(step), phases = phases.toList())
        }

        private fun parseMillis(text: String): Long? {
            val value = text.toDoubleOrNull() ?: return null
            // This rounds to the nearest millisecond, e.g. `0.937` gives 937 and `1.77` gives
            // 1770.
            return (value * 1000).roundToLong()
        }
    }

    private companion object {
        private val skipFlags =
            setOf(
                "--watch",
                "-w",
                "--outputjson",
                "--version",
                "--help",
                "-h",
                "--createstub",
                "--verifytypes",
            )

        /** `Completed in 0.937sec` - total elapsed time. */
        val timingRegex = Regex("""^Completed in ([\d.]+)sec$""")

        /** `0 errors, 0 warnings, 0 informations` - the error count decides the step's outcome. */
        val summaryRegex = Regex("""^(\d+) errors?, \d+ warnings?, \d+ (?:informations?|notes?)\s*$""")

        /** `Total files parsed and bound: 2` - recorded in the single step's detail. */
        val parsedFilesRegex = Regex("""^Total files parsed and bound: (\d+)$""")

        /** `Total files checked: 2` - recorded in the single step's detail. */
        val checkedFilesRegex = Regex("""^Total files checked: (\d+)$""")

        /** `Parse: 1.77sec` - individual timing-stats phase rows. */
        val phaseRegex = Regex("""^([A-Za-z][A-Za-z ]*):\s+([\d.]+)sec$""")

        /**
         * Both separators are stripped, e.g. `C:\tools\pyright.cmd` gives `pyright.cmd`.
         */
        fun baseName(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')
    }
}
