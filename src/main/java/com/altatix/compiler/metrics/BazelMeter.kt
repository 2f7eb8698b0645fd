package com.altatix.compiler.metrics

import com.altatix.client.Json
import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import app.build.MetricsHook
import app.build.CommandLine
import app.build.JsonNodeReader
import app.build.LaunchConfig
import app.build.MeasureSource
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlin.math.roundToLong

/**
 * [MetricsHook] for Bazel: injects `--profile=<run>/profile.json.gz` (and the target-label
 * option) after the command for `bazel`/`bazelisk` `build` / `test` / `run` invocations **only when
 * the user has not already set `--profile`**. [locate] returns a [BazelProfileSource] that parses
 * Chrome Trace Event JSON (`traceEvents`) into one [BuildStepResponse] per bazel target
 * (`cat == "action processing"`, grouped by `args["target"]`) plus build phases from
 * `cat == "build phase marker"`.
 */
internal class BazelMeter : MetricsHook {
    override fun resolve(config: LaunchConfig, path: Path): LaunchConfig {
        val launch = config.launch
        if (launch.mode != "exec") return config
        val executable = launch.executable?.let { CommandLine.baseName(it) }
        if (executable !in BAZEL_NAMES) return config

        val args = launch.args
        val commandIndex = CommandLine.firstOperandIndex(args)
        // A negative index means no command word was found.
        if (commandIndex < 0) return config
        if (args[commandIndex] !in BAZEL_COMMANDS) return config

        // Any argument starting with "--profile", anywhere in the list, stops the injection.
        return if (args.any { it.startsWith("--profile") }) {
            config // the user set their own profile — do not override it
        } else {
            val profileArgs =
                listOf(
                    "--profile=${path.resolve(PROFILE_FILENAME)}",
                    "--experimental_profile_include_target_label",
                )
            // The options go right after the command word, so bazel reads them as command options,
            // not startup options. For example, ["--batch","build","//a"] with commandIndex 1
            // becomes
            // ["--batch","build","--profile=…","--experimental_profile_include_target_label","//a"].
            val injected = args.take(commandIndex + 1) + profileArgs + args.drop(commandIndex + 1)
            LaunchConfig(launch.copy(args = injected), config.provider, config.env, config.label, config.successCodes)
        }
    }

    override fun locate(path: Path): MeasureSource {
        val profilePath = path.resolve(PROFILE_FILENAME)
        return BazelProfileSource(profilePath)
    }

    /** Collects bazel's error lines and parses the profile at [profilePath] once the build is done. */
    private class BazelProfileSource(private val profilePath: Path) : MeasureSource {
        private val errorLines = ArrayList<String>()

        override fun onLine(line: String) {
            // Only these lines are later searched for "<action name> failed" to mark targets as
            // failed.
            if (line.startsWith("ERROR: ") && line.contains(" failed")) {
                errorLines.add(line)
            }
        }

        override fun measure(span: BuildSpan): BuildMeasurement {
            // No profile file, such as when the user's own --profile was kept, yields no
            // measurement.
            if (!Files.isRegularFile(profilePath)) return BuildMeasurement.NONE
            try {
                return Files.newInputStream(profilePath).use { input -> parseProfile(input, span, errorLines) }
            } finally {
                Files.deleteIfExists(profilePath)
            }
        }
    }

    private data class Action(
        val target: String,
        val mnemonic: String?,
        val name: String,
        val start: Long,
        val end: Long,
    )

    companion object {
        private val BAZEL_NAMES: Set<String> = setOf("bazel", "bazelisk")

        /** Commands into which the profile is injected. */
        private val BAZEL_COMMANDS: Set<String> = setOf("build", "test", "run")

        /** Name of the profile file bazel is told to write. */
        private const val PROFILE_FILENAME = "profile.json.gz"

        /**
         * Parses Chrome Trace Event JSON into a measurement. Gunzips the input only when it starts
         * with gzip's magic bytes (`1f 8b`).
         */
        internal fun parseProfile(fileInputStream: InputStream, span: BuildSpan, errorLines: List<String>): BuildMeasurement {
            val input = fileInputStream.buffered()
            // Peek at the first two bytes and rewind, so both the gzip decoder and the plain JSON
            // reader see the whole stream. An empty or one-byte file fails the check and is read
            // as plain JSON.
            input.mark(2)
            val hasGzipMagic = (input.read() == 0x1f) && (input.read() == 0x8b)
            input.reset()
            val content = if (hasGzipMagic) GZIPInputStream(input) else input

            val root = Json.mapper.readTree(content)
            val traceEvents = root.get(TRACE_EVENTS)
            // A profile without a "traceEvents" array yields no measurement.
            if (traceEvents == null || !traceEvents.isArray) return BuildMeasurement.NONE

            // `profile_start_ts` anchors each target's profile-relative µs to the shared epoch. When
            // absent, the start offset is omitted.
            val profileStartTsUs: Long? = root.get(TRACE_OTHER_DATA)?.let { od ->
                JsonNodeReader.getLong(od, "profile_start_ts")
            }

            val actions = ArrayList<Action>()
            val markers = ArrayList<Pair<String, Long>>()

            for (event in traceEvents) {
                // Events without "ts" are skipped. Fractional microseconds are rounded.
                val ts = JsonNodeReader.getDouble(event, "ts")?.roundToLong() ?: continue
                val category = JsonNodeReader.getString(event, "cat")
                if (category == CAT_ACTION) {
                    val args = event.get("args") ?: continue
                    val target = JsonNodeReader.getString(args, "target") ?: continue
                    // Skip actions of bazel's own `@bazel_tools` repository.
                    if (target.substringBefore("//").trimStart('@') == "bazel_tools") continue
                    // A missing "dur" gives a zero-length action.
                    val dur = JsonNodeReader.getDouble(event, "dur")?.roundToLong() ?: 0L
                    actions.add(
                        Action(
                            target,
                            JsonNodeReader.getString(args, "mnemonic"),
                            JsonNodeReader.getString(event, "name") ?: "",
                            ts,
                            ts + dur,
                        ),
                    )
                } else if (category == CAT_BUILD_PHASE_MARKER) {
                    val name = JsonNodeReader.getString(event, "name") ?: continue
                    markers.add(name to ts)
                }
            }

            // A target is "failed" when one of its action names appears as "<name> failed" in an
            // error line.
            val failedTargets = actions
                .filter { it.name.isNotEmpty() && errorLines.any { line -> line.contains("${it.name} failed") } }
                .map { it.target }
                .toSet()

            val targets = ArrayList<BuildStepResponse>()
            for ((target, targetActions) in actions.groupBy { it.target }) {
                // A target spans from its earliest action start to its latest action end, counting
                // gaps and overlaps. For example, actions at 100–600 µs and 400–2100 µs give 2000
                // µs, shown as 2 ms.
                val start = targetActions.minOf { it.start }
                val end = targetActions.maxOf { it.end }
                targets.add(
                    BuildStepResponse(
                        name = target,
                        target = target.takeIf { it.startsWith("//") },
                        kind = KIND_TARGET,
                        outcome = if (target in failedTargets) "failed" else "built",
                        durationMs = (end - start) / 1000, // Chrome trace ts/dur are microseconds, shown as ms
                        // Profile-relative times carry no cross-process coordinate — pin the target to
                        // the build span via the shared epoch; dropped when the profile has no
                        // `profile_start_ts`.
                        startOffsetMs = profileStartTsUs?.let {
                            (it + start / 1_000 - span.startedAt).coerceAtLeast(0)
                        },
                        mnemonic = targetActions.mapNotNull { it.mnemonic }.distinct().sorted().joinToString(", ")
                            .takeIf { it.isNotEmpty() },
                    ),
                )
            }
            // Each marker's phase lasts until the next marker, so the last marker yields no phase,
            // and fewer than two markers yield none at all. For example, markers at 0, 3000 and
            // 10000 µs give phases of 3 ms and 7 ms.
            val phases = markers.sortedBy { it.second }.zipWithNext().map { (cur, next) ->
                BuildPhaseResponse(cur.first, ((next.second - cur.second) / 1_000).coerceAtLeast(0))
            }
            return BuildMeasurement(targets, phases)
        }

        private const val TRACE_EVENTS = "traceEvents"
        private const val TRACE_OTHER_DATA = "otherData"

        // Chrome-trace `cat` values in bazel's profile.
        private const val CAT_ACTION = "action processing"
        private const val CAT_BUILD_PHASE_MARKER = "build phase marker"

        private const val KIND_TARGET = "target"
    }
}
