package app.build

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

/**
 * The toolchain tasks of a Python project: making its environment, locking, testing, linting,
 * type checking and building, each run through the project's environment manager.
 */
object PythonTasks {
    /**
     * What decides the tasks: the folder, its environment [manager] ("uv", "Poetry", "pip", ...),
     * the command that makes the environment (words, or a shell script), the tools the project
     * uses with the line of their settings in [manifest], and the build backend.
     */
    data class Source(
        val dir: String,
        val manager: String,
        val sync: List<String>?,
        val syncScript: String?,
        val tools: Map<String, Int?>,
        val backend: String?,
        val manifest: String?,
    )

    /** The command words that run a tool inside the manager's environment; null for plain pip. */
    fun runPrefix(manager: String): List<String>? = when (manager) {
        "uv" -> listOf("uv", "run")
        "Poetry" -> listOf("poetry", "run")
        "PDM" -> listOf("pdm", "run")
        "pixi" -> listOf("pixi", "run")
        "Pipenv" -> listOf("pipenv", "run")
        "Hatch" -> listOf("hatch", "run")
        else -> null
    }

    /** The interpreter of [env], or `python3` from the PATH when there is no environment. */
    fun python(env: ResolvedPython): String = env.environment?.resolve("bin/python")?.toString() ?: "python3"

    /** [files] are the folder's files, relative to it. */
    fun tasksFor(source: Source, env: ResolvedPython, files: List<String>): List<PythonTask> {
        val prefix = runPrefix(source.manager)
        // Plain pip runs tools as modules of the environment's interpreter.
        fun run(tool: String, vararg args: String) = (prefix?.plus(tool) ?: listOf(python(env), "-m", tool)) + args
        val noEnvironment = "No environment yet: run sync first.".takeIf { prefix == null && env.environment == null }
        val tasks = mutableListOf<PythonTask>()
        val syncCommand = source.sync?.takeIf { it.isNotEmpty() } ?: source.syncScript?.let { listOf("/bin/sh", "-c", it) }
        syncCommand?.let {
            tasks += PythonTask("sync", "sync", "Makes the environment with ${source.manager}", it, file = source.manifest)
        }
        lockCommands[source.manager]?.let {
            tasks += PythonTask("lock", "lock", "Resolves the dependencies and writes the lockfile", it, file = source.manifest)
        }
        val hasTests = files.any { it.startsWith("tests/") || it.substringAfterLast('/').let { name -> name.startsWith("test_") && name.endsWith(".py") } }
        if ("pytest" in source.tools || hasTests) {
            tasks += PythonTask("test", "test", "Runs the tests with pytest", run("pytest"), file = source.manifest, line = source.tools["pytest"], missing = noEnvironment)
        }
        if ("ruff" in source.tools) {
            tasks += PythonTask("lint", "lint", "Checks the code with Ruff", run("ruff", "check", "."), file = source.manifest, line = source.tools["ruff"], missing = noEnvironment)
            tasks += PythonTask("format", "format", "Formats the code with Ruff", run("ruff", "format", "."), file = source.manifest, line = source.tools["ruff"], missing = noEnvironment)
        }
        if ("mypy" in source.tools) {
            tasks += PythonTask("typecheck", "typecheck", "Checks the types with mypy", run("mypy", "."), file = source.manifest, line = source.tools["mypy"], missing = noEnvironment)
        }
        if (source.backend != null || "setup.py" in files) {
            val build = buildCommands[source.manager] ?: listOf(python(env), "-m", "build")
            val needs = backendNeeds.entries.firstOrNull { source.backend?.startsWith(it.key) == true }?.value.orEmpty()
            tasks += PythonTask("build", "build", "Builds the sdist and wheel", build, file = source.manifest, line = source.tools["build-system"], needs = needs)
        }
        return tasks
    }

    private val lockCommands = mapOf(
        "uv" to listOf("uv", "lock"),
        "Poetry" to listOf("poetry", "lock"),
        "PDM" to listOf("pdm", "lock"),
    )

    private val buildCommands = mapOf(
        "uv" to listOf("uv", "build"),
        "Poetry" to listOf("poetry", "build"),
        "PDM" to listOf("pdm", "build"),
        "Hatch" to listOf("hatch", "build"),
    )

    /** Build backends that compile native code, by the tools they call. */
    private val backendNeeds = mapOf(
        "maturin" to mapOf("cargo" to "builds the Rust extension"),
        "scikit_build_core" to mapOf("cmake" to "configures the C/C++ extension", "ninja" to "builds the C/C++ extension"),
        "mesonpy" to mapOf("meson" to "configures the extension", "ninja" to "builds the extension"),
    )
}
