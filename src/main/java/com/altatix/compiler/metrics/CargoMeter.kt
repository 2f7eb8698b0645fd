package com.altatix.compiler.metrics

import app.build.MetricsHook
import app.build.CommandLine
import app.build.JsonNodeReader
import app.build.LaunchConfig
import app.build.MeasureSource
import com.altatix.client.Json
import com.altatix.client.response.BuildStepResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToLong

/**
 * Adapter for Cargo: one build step per crate, with outcomes taken from Cargo's verbose
 * unit lines and durations from the UNIT_DATA section of the `--timings` HTML report.
 * `--timings` and `-v` are injected after the cargo subcommand, ahead of the user's
 * `--` pass-through marker (never inside it).
 */
internal class CargoMeter : MetricsHook {
    // Inserts the missing `--timings` / `-v` flags right after the cargo subcommand.
    override fun resolve(
        config: LaunchConfig,
        workDir: Path,
    ): LaunchConfig {
        if (config.launch.mode != "exec" || config.launch.executable?.let { CommandLine.baseName(it) } != "cargo") {
            return config
        }
        val args = config.launch.args
        val sub = CommandLine.firstOperandIndex(args)
        // A negative index means no subcommand was found; any verb outside the set leaves the
        // command untouched.
        if (sub < 0 || args[sub] !in CARGO_BUILD_VERBS) return config
        // Arguments after `--` go to the built program or test harness, so a `-v` there does not
        // count as already given.
        val preDash = args.takeWhile { a -> a != "--" }
        val missing =
            listOf("--timings", "-v")
                .filter { flag -> flag !in preDash }
        val patched =
            args.take(sub + 1) + missing + args.drop(sub + 1)
        return LaunchConfig(
            launch = config.launch.copy(args = patched),
            provider = config.provider,
            env = config.env,
            label = config.label,
            successCodes = config.successCodes,
        )
    }

    override fun locate(workDir: Path): MeasureSource = OutputCollector()

    /**
     * Folds Cargo's unit lines into crate records and remembers the `--timings` html path;
     * at the end the measured durations come from the report's UNIT_DATA.
     */
    private class OutputCollector : MeasureSource {
        // Insertion order sets the step order. Crates found only in the report are appended last.
        private val crates = LinkedHashMap<String, CrateRecord>()
        private val failedCrates = HashSet<String>()
        private var timingPath: Path? = null

        override fun onLine(line: String) {
            // Unit lines (~ Dirty ..., whose trailing part after ": " is the dirty reason).
            UNIT_LINE
                .matchEntire(line)
                ?.let { m ->
                    val verb = m.groupValues[1]
                    val target = m.groupValues[2]
                    val version = m.groupValues[3]
                    val rendered = m.groupValues[5]
                    val rec = crates.getOrPut("$target $version") { CrateRecord(target, version, "built") }
                    when (verb) {
                        "Fresh" -> if (rec.reason == null) rec.outcome = "up-to-date"
                        "Dirty" -> {
                            rec.outcome = "built"
                            // An empty rendered part leaves no reason.
                            rec.reason = rendered.ifEmpty { null }
                        }

                        else -> rec.outcome = "built"
                    }
                    // Unit lines are never also checked as failure or timing lines.
                    return
                }
            FAILED_LINE.find(line)?.let { failedCrates.add(it.groupValues[1]) }
            TIMING_LINE.matchEntire(line)?.let { timingPath = Path.of(it.groupValues[1].trim()) }
        }

        override fun measure(span: BuildSpan): BuildMeasurement {
            val units =
                timingPath?.takeIf { Files.isRegularFile(it) }?.let { report ->
                    try {
                        // The `finally` removes the report even when reading or parsing throws.
                        parseUnitData(Files.readString(report, StandardCharsets.UTF_8))
                    } finally {
                        // only Cargo's own timing reports are removed
                        if (report.fileName.toString().startsWith("cargo-timing-")) {
                            Files.deleteIfExists(report)
                        }
                    }
                } ?: emptyList()
            // Per crate, the span from its earliest unit start to its latest unit end.
            val sectionTiming =
                units
                    .groupBy { "${it.name} ${it.version}" }
                    .mapValues { (_, es) ->
                        es.minOf { it.start } to es.maxOf { it.start + it.duration }
                    }
            for (key in sectionTiming.keys) {
                if (key !in crates) {
                    val unit = units.first { u -> "${u.name} ${u.version}" == key }
                    crates[key] = CrateRecord(unit.name, unit.version, "built")
                }
            }
            val steps =
                crates.map { (key, rec) ->
                    val timing = if (rec.outcome != "up-to-date") sectionTiming[key] else null
                    BuildStepResponse(
                        name = "${rec.name} v${rec.version}",
                        target = rec.name,
                        kind = "crate",
                        outcome = if (rec.name in failedCrates && rec.outcome == "built") "failed" else rec.outcome,
                        durationMs = timing?.let { ((it.second - it.first) * 1000).roundToLong() },
                        startOffsetMs = timing?.let { (it.first * 1000).roundToLong() },
                        reason = rec.reason,
                    )
                }
            return BuildMeasurement(steps)
        }
    }

    private class CrateRecord(
        val name: String,
        val version: String,
        var outcome: String,
        var reason: String? = null,
    )

    private data class TimedUnit(
        val name: String,
        val version: String,
        val start: Double,
        val duration: Double,
    )

    private companion object {
        private val CARGO_BUILD_VERBS = setOf("build", "b", "check", "c", "test", "t", "run", "r")

        // ---- cargo output parsing ----

        // "<verb> <name> v<version> (...)[: rendered]" unit lines; the rendered part is free-form.
        private val UNIT_LINE =
            Regex("^\\s*(Fresh|Dirty|Compiling|Checking|Documenting)\\s+(\\S+) v(\\S+)(?: \\((.*?)\\))?(?:: (.*))?$")
        private val FAILED_LINE = Regex("could not compile `([^`]+)`")
        private val TIMING_LINE = Regex("^\\s*Timing report saved to (.+\\.html)\\s*$")

        // ---- UNIT_DATA -> durations ----
        fun parseUnitData(output: String): List<TimedUnit> {
            val header = output.indexOf("const UNIT_DATA = ")
            if (header < 0) return emptyList()
            val start = output.indexOf('[', header)
            if (start < 0) return emptyList()
            // the array ends with "\n];" in the generated report
            val end = output.indexOf("\n];", start)
            if (end < 0) return emptyList()
            // `end` points at the newline, so `end + 2` keeps the closing `]` and drops the `;`.
            val json = output.substring(start, end + 2)
            // Malformed JSON gives no durations rather than failing the measurement.
            val units = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return emptyList()
            if (!units.isArray) return emptyList()
            return units.mapNotNull { u ->
                val name = JsonNodeReader.getString(u, "name") ?: return@mapNotNull null
                TimedUnit(
                    name,
                    version = JsonNodeReader.getString(u, "version").orEmpty(),
                    start = JsonNodeReader.getDouble(u, "start") ?: 0.0,
                    duration = JsonNodeReader.getDouble(u, "duration") ?: 0.0,
                )
            }
        }
    }
}
