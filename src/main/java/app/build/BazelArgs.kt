package app.build

import com.altatix.compiler.bazel.BazelSettings

// Helpers that shape a Bazel command line: where its command is, and which --config and
// --compilation_mode flags apply to it. Only build/test/run/coverage take these flags.
object BazelArgs {

    private val BUILD_COMMANDS: Set<String> = setOf("build", "test", "run", "coverage")

    private val COMPILATION_MODES: List<String> = listOf("fastbuild", "dbg", "opt")

    /** The first non-flag token — the bazel command (build/test/...), or null. */
    fun firstPositional(args: List<String>): String? = args.firstOrNull { !it.startsWith("-") }

    /** Whether the bazel command is one that accepts a --config (build/test/run/coverage). */
    fun isBuildCommand(args: List<String>): Boolean = firstPositional(args) in BUILD_COMMANDS

    /**
     * Insert [extra] right after the command, i.e. the first non-flag token.
     */
    fun insertAfterFlags(args: List<String>, extra: List<String>): List<String> {
        val at = args.indexOfFirst { !it.startsWith("-") }
        if (at < 0 || extra.isEmpty()) return args
        // For ["--batch", "build", "//x"] and ["--config=ci"] this gives ["--batch", "build",
        // "--config=ci", "//x"]. Without a command, args come back unchanged.
        return args.subList(0, at + 1) + extra + args.subList(at + 1, args.size)
    }

    /** The .bazelrc command sections whose options apply to [command]. */
    fun commandSections(command: String): List<String> = listOfNotNull(
        command,
        if (command == "coverage") "test" else null,
        if (command in BUILD_COMMANDS && command != "build") "build" else null,
        "common",
        "always",
    )

    /**
     * The --config flags for those [requestedConfigs] that some config of [settings] defines for
     * the command's sections, plus --compilation_mode when [compilationMode] is a known mode.
     * Empty when the command takes no --config.
     */
    fun configArgs(
        settings: BazelSettings,
        args: List<String>,
        requestedConfigs: List<String>,
        compilationMode: String?,
    ): List<String> {
        val command = firstPositional(args)?.takeIf { it in BUILD_COMMANDS } ?: return emptyList()
        val sections = commandSections(command).toSet()
        // Only configs defined for one of this command's sections count; other requested names are
        // dropped silently.
        val known = settings.configs
            .filter { config -> config.commands.any { it in sections } }
            .map { it.name }
            .toSet()
        // Repeats are removed, keeping the first-requested order.
        val configFlags = requestedConfigs.distinct().filter { it in known }.map { "--config=$it" }
        val modeFlag = compilationMode?.takeIf { it in COMPILATION_MODES }?.let { "--compilation_mode=$it" }
        return configFlags + listOfNotNull(modeFlag)
    }
}
