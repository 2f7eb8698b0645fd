/*
 * Adds a `-debug-actiongraph` flag to a `go build` or `go test` launch, then reads the resulting
 * actiongraph.json back as per-package build steps. resolve rewrites either the exec arguments or
 * the shell command string. locate reads the same file name under its directory, so its workDir
 * must be resolve's outDir for the graph to be found. The reader turns each build or link action
 * into a step with a status, a duration and an offset from the span start, credited to the longest
 * matching configured prefix.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.projectmodel.go.GoMod
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import tools.jackson.databind.JsonNode

class ActionGraphInjector(private val packages: List<String>) : MetricsHook {
    override fun resolve(config: LaunchConfig, outDir: Path): LaunchConfig {
        val launch = config.launch
        // The flag goes right after the subcommand: `go test -v ./x` becomes `go test
        // -debug-actiongraph=... -v ./x`.
        if (launch.mode == "exec") {
            val args = launch.args
            val executable = launch.executable?.let(CommandLine::baseName)
            if (executable != "go" || args.firstOrNull() !in setOf("build", "test")) return config
            // An existing -debug-actiongraph flag is kept as is and no second flag is added.
            if (args.any { it.startsWith("-debug-actiongraph") }) return config
            val graphArg = "-debug-actiongraph=${outDir.resolve("actiongraph.json")}"
            val injected = listOf(args.first(), graphArg) + args.drop(1)
            return LaunchConfig(launch.copy(args = injected), config.provider, config.env, config.label, config.successCodes)
        }
        val command = launch.command
        // Only the first " build ./..." is rewritten, and a command such as `go build ./cmd`
        // passes through unchanged.
        if (launch.mode != "shell" || command == null || " build ./..." !in command) return config
        // The quoting keeps an output path that contains spaces or quotes as a single shell word.
        val graphArg = shellQuote("-debug-actiongraph=${outDir.resolve("actiongraph.json")}")
        val injected = command.replaceFirst(" build ./...", " build $graphArg ./...")
        return LaunchConfig(config.launch.copy(command = injected), config.provider, config.env, config.label, config.successCodes)
    }

    override fun locate(workDir: Path): MeasureSource = ActionGraphReader(workDir.resolve("actiongraph.json"), packages)

    private class ActionGraphReader(private val graphFile: Path, private val packagePrefixes: List<String>) :
        MeasureSource {
        override fun measure(span: BuildSpan): BuildMeasurement {
            // A missing file or a top-level value that is not an array gives NONE.
            if (!Files.isRegularFile(graphFile)) return BuildMeasurement.NONE
            val array = Json.mapper.readTree(Files.readString(graphFile, StandardCharsets.UTF_8))
            if (!array.isArray) return BuildMeasurement.NONE
            val modules = array.mapNotNull { parseStep(it, span) }
            return BuildMeasurement(modules)
        }

        private fun parseStep(node: JsonNode, span: BuildSpan): BuildStepResponse? {
            val kind = when (JsonNodeReader.getString(node, "Mode")) {
                "build" -> "package"
                "link" -> "link"
                else -> return null
            }
            val pkg = JsonNodeReader.getString(node, "Package") ?: return null
            val executed = node.get("Cmd")?.let { it.isArray && !it.isEmpty } ?: false
            val cached = JsonNodeReader.getString(node, "BuildID") != null
            // Cmd and BuildID present with Failed absent gives "built", Cmd without BuildID gives
            // "failed", BuildID alone gives "cached", and neither gives "skipped".
            val status = when {
                executed && cached && JsonNodeReader.getBoolean(node, "Failed") != true -> "built"
                executed -> "failed"
                cached -> "cached"
                else -> "skipped"
            }
            val started = parseTime(JsonNodeReader.getString(node, "TimeStart"))
            val done = parseTime(JsonNodeReader.getString(node, "TimeDone"))
            // The longest configured prefix that the package path falls under.
            val module = packagePrefixes.filter { pkg == it || pkg.startsWith("$it/") }.maxByOrNull { it.length }
            // Set only for executed steps that have both timestamps, clamped at zero: start 1000,
            // done 1250 and span start 900 give 250 ms and an offset of 100.
            val ms = if (executed && started != null && done != null) (done - started).coerceAtLeast(0) else null
            val offsetMs = if (executed && started != null && done != null) {
                (started - span.startedAt).coerceAtLeast(0)
            } else null
            val note = if (status == "skipped") "Not built: a package it needs failed." else null
            return BuildStepResponse(pkg, module, kind, status, ms, offsetMs, note)
        }

        // An absent or unparseable timestamp becomes null instead of throwing.
        private fun parseTime(value: String?): Long? =
            value?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    }

    companion object {
        /**
         * Each embedded ' becomes '\'' so the quoted string closes, escapes the quote and reopens.
         */
        private fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

        /**
         * Lists the module path first and then the first word of each require directive, without
         * duplicates.
         */
        fun goModRequires(text: String): List<String> {
            val mod = GoMod(text)
            return (listOfNotNull(mod.modulePath()) + mod.directives("require").mapNotNull { it.words.firstOrNull() }).distinct()
        }
    }
}
