/*
 * Attaches a Gradle init script to a build launch, then reads the task records that script writes
 * back as step and phase timings. resolve spots a Gradle launcher, writes the script into the run
 * directory with the tasks.jsonl output path filled in, and appends --init-script to either the
 * exec arguments or the shell command. locate reads that same tasks.jsonl under runDir. So resolve
 * must run for a run directory before its measurement can yield anything; if the file is missing,
 * measure returns NONE.
 */
package com.altatix.compiler.metrics

import com.altatix.client.Json
import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import app.build.MetricsHook
import app.build.CommandLine
import app.build.JsonNodeReader
import app.build.LaunchConfig
import app.build.MeasureSource
import tools.jackson.databind.JsonNode
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class GradleMeter(
    private val root: Path,
) : MetricsHook {
    override fun resolve(launch: LaunchConfig, runDir: Path): LaunchConfig {
        // A launch whose command line can't be split into an argument list is returned unchanged.
        val args = CommandLine.argv(launch.launch) ?: return launch
        // Only the base name is compared, so "./gradlew" and "/opt/gradle/bin/gradle" both match.
        if (CommandLine.baseName(args.first()) !in gradleLaunchers) return launch

        // Help, version, daemon-control and continuous runs are left unmeasured.
        if (args.drop(1).any { it in metricsSkipFlags }) return launch

        // The script is rewritten on each call, and the @OUTPUT@ placeholder gets the escaped
        // tasks.jsonl path.
        val initScript = runDir.resolve("build-metrics.init.gradle")
        Files.writeString(
            initScript,
            loadInitScript().replace("@OUTPUT@", escapeGroovy(runDir.resolve("tasks.jsonl").toString())),
        )

        // The exec route passes the path as its own argument; the shell route needs it quoted.
        val mode = launch.launch.mode
        val newLaunch =
            if (mode == "exec") {
                launch.launch.copy(args = launch.launch.args + listOf("--init-script", initScript.toString()))
            } else {
                // The shell route requires a command and throws IllegalArgumentException when it
                // is null.
                val command = requireNotNull(launch.launch.command)
                launch.launch.copy(
                    command = "${command.trim()} --init-script ${CommandLine.shellQuote(initScript.toString())}",
                )
            }

        // Only the launch changes; provider, env, label and success codes carry over as they were.
        return LaunchConfig(newLaunch, launch.provider, launch.env, launch.label, launch.successCodes)
    }

    override fun locate(runDir: Path): MeasureSource = JsonlMeasurer(runDir.resolve("tasks.jsonl"), root)

    private class JsonlMeasurer(
        private val tasksFile: Path,
        private val projectRoot: Path,
    ) : MeasureSource {
        // Measurement is built entirely from the file, with the span used only as the time origin
        // and the fallback end.
        override fun measure(span: BuildSpan): BuildMeasurement {
            if (!Files.exists(tasksFile)) return BuildMeasurement.NONE

            // Blank and unparsable lines are skipped.
            val records =
                Files
                    .readAllLines(tasksFile, StandardCharsets.UTF_8)
                    .filter { it.isNotBlank() }
                    .mapNotNull { runCatching { Json.mapper.readTree(it) }.getOrNull() }

            // Only the first configure record counts, and its "at" may still be absent, which
            // leaves configureAt null.
            val configureAt =
                records.firstOrNull { JsonNodeReader.getString(it, "event") == "configure" }
                    ?.let { JsonNodeReader.getLong(it, "at") }
            // Task records lacking a path, start or end are dropped from both the steps and the
            // phase bounds.
            val executed =
                records.filter {
                    JsonNodeReader.getString(it, "event") == "task" &&
                        JsonNodeReader.getString(it, "path") != null &&
                        JsonNodeReader.getLong(it, "start") != null &&
                        JsonNodeReader.getLong(it, "end") != null
                }

            val steps = executed.mapNotNull { toStep(it, span) }
            return BuildMeasurement(steps, buildPhases(span, configureAt, executed))
        }

        private fun toStep(
            record: JsonNode,
            span: BuildSpan,
        ): BuildStepResponse? {
            val path = JsonNodeReader.getString(record, "path") ?: return null
            // A record with no outcome is treated as "built".
            val outcome = JsonNodeReader.getString(record, "outcome") ?: "built"
            // Reasons is null when the field is absent or not an array, and non-string entries are
            // dropped.
            val reasons = record.get("reasons")?.takeIf { it.isArray }?.mapNotNull { it.takeIf { node -> node.isString }?.asString() }

            // A built task whose reason list is present but empty is not reported.
            if (outcome == "built" && reasons != null && reasons.isEmpty()) return null

            val start = JsonNodeReader.getLong(record, "start") ?: return null
            val end = JsonNodeReader.getLong(record, "end") ?: return null
            // With root "/work/app/", the prefix is "/work/app/", so "/work/app/src/A.kt changed"
            // becomes "src/A.kt changed".
            val rootPrefix = "${projectRoot.toString().trimEnd('/')}/"
            val recordedReason = JsonNodeReader.getString(record, "reason")

            // The target is the path before its last colon: ":app:compile" gives ":app", and
            // ":build" gives "" and then ":". Negative durations and offsets are clamped to 0, and
            // a single "reason" field takes precedence over the joined list.
            return BuildStepResponse(
                name = path,
                target = path.substringBeforeLast(':').ifEmpty { ":" },
                kind = "task",
                outcome = outcome,
                durationMs = (end - start).coerceAtLeast(0),
                startOffsetMs = (start - span.startedAt).coerceAtLeast(0),
                reason =
                    recordedReason
                        ?: reasons
                            ?.takeIf { it.isNotEmpty() }
                            ?.joinToString("; ") { it.replace(rootPrefix, "") },
            )
        }

        private fun buildPhases(
            span: BuildSpan,
            configureAt: Long?,
            tasks: List<JsonNode>,
        ): List<BuildPhaseResponse> {
            // Phase bounds are the earliest start and the latest end among the executed tasks.
            val firstTaskStart = tasks.mapNotNull { JsonNodeReader.getLong(it, "start") }.minOrNull()
            val lastTaskEnd = tasks.mapNotNull { JsonNodeReader.getLong(it, "end") }.maxOrNull()
            // With no configure record and no tasks, there are no phases at all.
            if (configureAt == null && firstTaskStart == null) return emptyList()

            val phases = ArrayList<BuildPhaseResponse>()
            if (configureAt != null) {
                phases.add(BuildPhaseResponse("Startup", (configureAt - span.startedAt).coerceAtLeast(0)))
                // Configuration ends at the first task, or at the span end if no task ran. For
                // example, with startedAt 1000, configureAt 1400 and a first task at 2000, Startup
                // is 400 and Configuration is 600.
                phases.add(BuildPhaseResponse("Configuration", ((firstTaskStart ?: span.endedAt) - configureAt).coerceAtLeast(0)))
            } else {
                // The check above guarantees firstTaskStart is non-null here, so startup and
                // configuration are reported together.
                phases.add(
                    BuildPhaseResponse(
                        name = "Startup, configuration from its cache",
                        durationMs = (firstTaskStart!! - span.startedAt).coerceAtLeast(0),
                    ),
                )
            }
            if (firstTaskStart != null && lastTaskEnd != null) {
                phases.add(BuildPhaseResponse("Execution", (lastTaskEnd - firstTaskStart).coerceAtLeast(0)))
            }
            return phases
        }
    }

    companion object {
        // Launcher names that get the init script attached.
        private val gradleLaunchers = setOf("gradlew", "gradle", "gradlew.bat", "gradle.bat")
        /**
         * Any of these after the launcher name makes resolve skip measurement.
         */
        private val metricsSkipFlags = setOf("--help", "-h", "-?", "--version", "-v", "--stop", "--status", "--continuous", "-t")

        /**
         * The resource is looked up relative to this class's package, and a missing one fails with
         * IllegalStateException.
         */
        private fun loadInitScript(): String =
            checkNotNull(GradleMeter::class.java.getResourceAsStream("build-metrics.init.gradle")) {
                "build-metrics.init.gradle is missing from the app"
            }.use { it.readAllBytes().toString(StandardCharsets.UTF_8) }

        /** Gradle major version, read from text containing `gradle-<major>.…`. */
        fun parseGradleMajor(version: String): Int? =
            version.substringAfter("gradle-", "").substringBefore('.').toIntOrNull()

        // Escapes a path for a single-quoted Groovy string.
        private fun escapeGroovy(path: String) = path.replace("\\", "\\\\").replace("'", "\\'")
    }
}
