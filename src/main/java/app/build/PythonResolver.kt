package app.build

import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds a Python module's environment: a virtual environment in the module's folder or one above
 * it (`.venv`, `venv`, `env`), else `$VIRTUAL_ENV`; and the project's environment manager with
 * the command that makes its environment.
 */
object PythonResolver {
    /** A manager's name as the user knows it, and its commands that change the project's packages. */
    class PythonManager(val label: String) {
        /** The shell commands that add [spec] (in the dependency group [group]), or null when the manager has none. */
        fun install(ctx: ModuleContext, spec: String, group: String?): List<String>? = change(ctx, "add", spec, group)

        /** The shell commands that remove [name] (from the dependency group [group]), or null when the manager has none. */
        fun remove(ctx: ModuleContext, name: String, group: String?): List<String>? = change(ctx, "remove", name, group)

        private fun change(ctx: ModuleContext, verb: String, name: String, group: String?): List<String>? {
            val add = verb == "add"
            val groupWords = { flag: String -> listOfNotNull(group?.let { flag }, group) }
            val words = when (label) {
                "uv", "Poetry" -> listOf(label.lowercase(), verb) + groupWords("--group")
                "PDM" -> listOf("pdm", verb) + groupWords("-G")
                "pixi" -> if (group != null) return null else listOf("pixi", verb, "--pypi")
                "Pipenv" -> listOf("pipenv", if (add) "install" else "uninstall") + when (group) {
                    null -> emptyList()
                    "dev" -> listOf("--dev")
                    else -> return null
                }
                "pip" -> if (group != null) return null else {
                    listOf(resolve(ctx).python?.toString() ?: "python3", "-m", "pip") + if (add) listOf("install") else listOf("uninstall", "-y")
                }
                else -> return null
            }
            return listOf((words + name).joinToString(" ") { CommandLine.shellQuote(it) })
        }
    }

    /** The command that makes the environment: shell [script] text, or the [words] to run; [text] is shown. */
    class SyncCommand(val script: String?, val words: List<String>, val text: String)

    class PythonResolution(val environment: Path?, val python: Path?, val manager: PythonManager, val sync: SyncCommand?) {
        val found: Boolean get() = python != null
    }

    fun resolve(ctx: ModuleContext): PythonResolution {
        val files = ctx.files
        val local = files.ancestors(ctx.dir).flatMap { d -> ENV_DIRS.map { ProjectFiles.join(d, it) } }
            .map { ctx.root.resolve(it) }
            .firstOrNull { Files.isRegularFile(it.resolve("pyvenv.cfg")) }
        val environment = local ?: ctx.machine.env["VIRTUAL_ENV"]?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) }
        val python = environment?.let { env -> listOf("bin/python", "bin/python3", "Scripts/python.exe").map { env.resolve(it) }.firstOrNull { Files.isRegularFile(it) } }
        val has = { name: String -> files.exists(ProjectFiles.join(ctx.dir, name)) }
        val tool = ctx.pyproject()?.path("tool")
        val (label, sync) = when {
            has("uv.lock") || tool?.has("uv") == true -> "uv" to words("uv", "sync")
            has("poetry.lock") || tool?.has("poetry") == true -> "Poetry" to words("poetry", "install")
            has("pdm.lock") || tool?.has("pdm") == true -> "PDM" to words("pdm", "install")
            has("pixi.toml") || tool?.has("pixi") == true -> "pixi" to words("pixi", "install")
            has("Pipfile") -> "Pipenv" to words("pipenv", "install", "--dev")
            has("hatch.toml") || tool?.has("hatch") == true -> "Hatch" to words("hatch", "env", "create")
            has("requirements.txt") -> "pip" to venv("pip install -r requirements.txt")
            has("pyproject.toml") || has("setup.py") -> "pip" to venv("pip install -e .")
            else -> "pip" to null
        }
        return PythonResolution(environment, python, PythonManager(label), sync)
    }

    private fun words(vararg words: String) = SyncCommand(null, words.toList(), words.joinToString(" "))

    private fun venv(install: String): SyncCommand {
        val script = "python3 -m venv .venv\n.venv/bin/$install"
        return SyncCommand(script, emptyList(), "python3 -m venv .venv && .venv/bin/$install")
    }

    private val ENV_DIRS = listOf(".venv", "venv", "env")
}
