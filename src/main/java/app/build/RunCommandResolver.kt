package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.compiler.metrics.run.RunCommand

/**
 * Figures out which tool builds the thing a run launches, and the command label to group it by.
 *
 * It only inspects the launch, it never runs it. A launch it cannot recognize gets a `null` tool and
 * the configuration's name.
 */
object RunCommandResolver {
    /**
     * These sets are matched against the base name of the first token, so a path like `./gradlew`
     * still counts.
     */
    private val gradleWrappers = setOf("gradlew", "gradle", "gradlew.bat", "gradle.bat")
    private val pythonTools = setOf("pyright", "basedpyright")
    private val bazelTools = setOf("bazel", "bazelisk")
    private val mavenTools = setOf("mvn", "mvnw", "mvnw.cmd", "mvn.cmd")

    /** Maven options that consume the following token as their value — dropped with it so it isn't taken for a goal. */
    private val mavenFlagsWithValue =
        setOf(
            "-pl",
            "--projects",
            "-f",
            "--file",
            "-s",
            "--settings",
            "-gs",
            "--global-settings",
            "-rf",
            "--resume-from",
            "-T",
            "--threads",
            "-P",
            "--activate-profiles",
            "-l",
            "--log-file",
            "-t",
            "--toolchains",
            "-b",
            "--builder",
        )

    /** `swift <subcommand>` is a real build verb; `swift file.swift` (a script) is not. */
    private val swiftSubcommands = setOf("build", "test", "run")

    /**
     * pnpm and yarn are also JS runners; this launcher branch is checked first, so `pnpm exec tsc`
     * resolves to typescript.
     */
    private val npxLaunchers = setOf("npx", "bunx", "pnpx", "pnpm", "yarn")

    private val jsRunners = setOf("npm", "pnpm", "yarn", "bun", "npx", "bunx", "pnpx", "deno")

    /**
     * Gradle options that take a detached value — a path or name that must not be read as a task.
     */
    private val gradleFlagsWithValue =
        setOf(
            "-x",
            "--exclude-task",
            "-p",
            "--project-dir",
            "-c",
            "--settings-file",
            "-b",
            "--build-file",
            "-I",
            "--init-script",
            "-g",
            "--gradle-user-home",
            "--console",
            "--warning-mode",
            "--max-workers",
            "--include-build",
            "--priority",
            "--project-cache-dir",
            "-D",
            "-P",
            "--system-prop",
            "--project-prop",
            "-M",
            "--write-verification-metadata",
            "--dependency-verification",
            "-F",
            "--update-locks",
            "--problems-report",
        )

    /** Resolve the tool and command label for a run, off the launched binary. */
    fun resolve(request: RunConfigurationRequest): RunCommand {
        // Without launch arguments there is nothing to inspect, so the configuration name becomes
        // the label.
        val tokens = CommandLine.argv(request.launch) ?: return RunCommand(null, request.name)
        val tool = CommandLine.baseName(tokens.first())
        val rest = tokens.drop(1)
        return when {
            tool in gradleWrappers -> {
                // `gradlew --console plain build -x test` gives "build"; a launch with only
                // options leaves it empty and falls back to the name.
                val selector = gradlePositionals(rest).joinToString(" ")
                RunCommand("gradle", selector.ifEmpty { request.name })
            }
            // Build-system tools are labelled by their first subcommand.
            tool == "cargo" ->
                RunCommand("cargo", rest.formatSubcommand("cargo") ?: request.name)
            tool == "go" ->
                RunCommand("go", rest.formatSubcommand("go") ?: request.name)
            tool in bazelTools ->
                RunCommand("bazel", rest.formatSubcommand("bazel") ?: request.name)
            // The label always starts with "mvn", even for the wrapper, and never falls back to
            // the name: `mvnw -pl core clean install` gives "mvn clean install".
            tool in mavenTools ->
                RunCommand("maven", (listOf("mvn") + rest.dropFlagsWithValues(mavenFlagsWithValue)).joinToString(" "))
            // `swift file.swift` misses this branch and ends with no tool.
            tool == "swift" && rest.firstOrNull() in swiftSubcommands ->
                RunCommand("swift", "swift ${rest.first()}")
            tool == "tsc" -> RunCommand("typescript", "tsc")
            tool in pythonTools -> RunCommand("python", tool)
            // `npx tsc` / `bunx tsc` resolve to the typescript compiler, not to npx.
            tool in npxLaunchers && invokesTool(rest, "tsc") ->
                RunCommand("typescript", "tsc")
            // The label includes the runner itself, so `/usr/local/bin/npm run build --watch`
            // gives "npm run build".
            tool in jsRunners -> {
                // A script launch (`pnpm test`, `npm run build`) gets no tool, only its first words.
                RunCommand(null, tokens.take(3).joinToString(" ") { CommandLine.baseName(it) })
            }
            else -> RunCommand(null, request.name)
        }
    }

    /** Just the tool key of a launch. */
    fun resolveTool(launch: RunLaunch): String? = resolve(RunConfigurationRequest("", launch)).tool

    /**
     * Gradle tasks only, no options: any dashed token (and the value a listed option consumes) is
     * stripped.
     */
    fun gradlePositionals(args: List<String>): List<String> = args.dropFlagsWithValues(gradleFlagsWithValue)

    /**
     * Drops the flags (and the value each listed flag consumes) so adjacent values aren't mistaken for
     * goals.
     */
    private fun List<String>.dropFlagsWithValues(flagsWithValue: Set<String>): List<String> {
        val targets = mutableListOf<String>()
        var skipNext = false
        for (token in this) {
            if (skipNext) {
                skipNext = false
                continue
            }
            // `--opt=value` is one token and consumes nothing. A bare listed flag makes the next
            // token its value, even when that token starts with a dash.
            if (token.startsWith("-")) {
                skipNext = token in flagsWithValue
                continue
            }
            targets += token
        }
        return targets
    }

    /** `tool subcommand`, or null when there is no subcommand. */
    private fun List<String>.formatSubcommand(tool: String): String? {
        val index = CommandLine.firstOperandIndex(this)
        // A negative index means no subcommand follows the options.
        if (index < 0) return null
        return "$tool ${this[index]}"
    }

    /** Whether the launched [name] is the tool a runner invokes (`npx tsc`, `pnpm exec tsc`, `yarn dlx tsc`). */
    private fun invokesTool(
        rest: List<String>,
        name: String,
    ): Boolean {
        // Options before the tool are skipped, so `npx -y tsc` still matches.
        val args = rest.dropWhile { it.startsWith("-") }
        val first = args.firstOrNull() ?: return false
        if (first == name) return true
        return first in setOf("exec", "dlx", "x") && args.getOrNull(1) == name
    }
}
