/*
 * Turns a Python folder's files into run configurations and task inputs. Each public method
 * resolves the environment afresh through PythonResolver, using a new machine from the supplied
 * factory, so nothing is cached between calls. listTasks reads pyproject.toml both as a Jackson
 * tree for values and as a TomlTree for line numbers, then packs the manager, sync command, tools
 * and backend into PythonTasks.Source. listScripts and listSuggestions start from that Source and
 * take the manager's run prefix from PythonTasks. Script entries from every file go through one
 * add helper.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.runner.toolchain.PythonScriptRun
import com.altatix.runner.toolchain.RunSuggestion
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * What a Python project offers to run, read from its files: the scripts its tools declare, the
 * standard commands of its entry points (Django's manage.py, main.py), its toolchain tasks and the
 * environment it runs in. Everything runs through the project's environment manager.
 */
class PythonToolchain(
    private val machine: () -> PythonMachine = { PythonMachine.local() },
) {
    // Passed as the toolchain id to every run configuration made here.
    val id = "python"

    // Only the environment folder of the resolution is kept, and it is null when neither a local
    // virtual environment nor an existing $VIRTUAL_ENV folder was found.
    fun resolve(dir: String, files: ProjectFiles): ResolvedPython? =
        ResolvedPython(PythonResolver.resolve(ModuleContext(dir, files, files.root(), machine())).environment)

    /** What the folder's tasks depend on, for [PythonTasks.tasksFor]. */
    fun listTasks(dir: String, files: ProjectFiles): PythonTasks.Source {
        // The resolution supplies only the manager label and its sync command here; its
        // environment is not used.
        val resolution = PythonResolver.resolve(ModuleContext(dir, files, files.root(), machine()))
        // With no pyproject.toml the manifest is null and the text below falls back to an empty
        // string.
        val manifest = ProjectFiles.join(dir, "pyproject.toml").takeIf(files::exists)
        val text = manifest?.let { files.readText(it) }.orEmpty()
        // The tree may be null, and every lookup guards it with ?., so a manifest it cannot read
        // gives tools with null lines rather than a failure.
        val tree = TomlTree.parse(text)
        // A tool counts as declared when its name follows a quote, as in a dependency string;
        // "pytest-cov" still counts as pytest because \b matches before the dash, while "pytestx"
        // does not.
        val declared = Regex("""["']\s*(pytest|ruff|mypy)\b""").findAll(text).map { it.groupValues[1] }.toSet()
        // A tool is kept when it is declared, when it has a [tool.<name>] or
        // [tool.<name>.ini_options] table, or when one of its config files is in the folder; its
        // value is the first of those tables' lines, so a pytest found only through conftest.py
        // maps to null.
        val tools = toolConfigs.filter { (tool, configFiles) ->
            tool in declared || tree?.table(listOf("tool", tool)) != null || tree?.table(listOf("tool", tool, "ini_options")) != null ||
                configFiles.any { files.exists(ProjectFiles.join(dir, it)) }
        }.keys.associateWith { tool -> tree?.table(listOf("tool", tool))?.line ?: tree?.table(listOf("tool", tool, "ini_options"))?.line }
        // "build-system" is always added with its table line, possibly null, for the build task to
        // point at; a missing or empty build-backend becomes null.
        return PythonTasks.Source(
            dir,
            resolution.manager.label,
            resolution.sync?.words,
            resolution.sync?.script,
            tools + ("build-system" to tree?.table(listOf("build-system"))?.line),
            readToml(text)?.path("build-system")?.path("build-backend")?.asString("")?.ifEmpty { null },
            manifest,
        )
    }

    /** The scripts of the folder's pyproject.toml, hatch.toml, pixi.toml, tox.ini and noxfile.py. */
    fun listScripts(dir: String, files: ProjectFiles): List<PythonScriptRun> {
        // listTasks is called here only for the manager label.
        val source = listTasks(dir, files)
        val prefix = PythonTasks.runPrefix(source.manager)
        val env = resolve(dir, files) ?: ResolvedPython(null)
        val runs = mutableListOf<PythonScriptRun>()
        // Every script becomes a run named "<tool>: <name>" in [dir] with PYTHONUNBUFFERED=1, so
        // Python's output reaches the log as it is written; group carries the Hatch environment.
        fun add(tool: String, name: String, group: String?, detail: String?, file: String, line: Int?, command: List<String>) {
            val definition = RunConfigHelper.createRunConfiguration("$tool: $name", dir, command, id, mapOf("PYTHONUNBUFFERED" to "1"))
            runs += PythonScriptRun(definition, PythonScriptRun.Script(tool, name, group, detail, file, line))
        }
        // A missing file, or TOML that Jackson cannot parse, is skipped without error because
        // readToml turns the failure into null.
        fun tables(file: String, read: (JsonNode, TomlTree?) -> Unit) {
            val text = files.readText(file) ?: return
            readToml(text)?.let { read(it, TomlTree.parse(text)) }
        }
        val pyproject = ProjectFiles.join(dir, "pyproject.toml")
        tables(pyproject) { doc, tree ->
            for ((tool, path) in listOf("project" to listOf("project", "scripts"), "poetry" to listOf("tool", "poetry", "scripts"))) {
                // Under a manager the script runs through its run prefix, so "serve" with uv gives
                // uv run serve; plain pip runs the console script from the environment's bin
                // folder, or the bare name from PATH.
                doc.at(path).properties().forEach { (name, entry) ->
                    val command = prefix?.plus(name) ?: listOf(env.environment?.resolve("bin/$name")?.toString() ?: name)
                    // The entry-point text becomes the detail, and the line is looked up under the
                    // same key path.
                    add(tool, name, null, entry.asString(""), pyproject, tree?.lineOf(path, name), command)
                }
            }
            // PDM's "_" entry holds options shared by its scripts, not a script; PDM and pixi
            // entries always run through their own tool, whatever manager was detected.
            doc.at(listOf("tool", "pdm", "scripts")).properties().filter { it.key != "_" }.forEach { (name, entry) ->
                add("pdm", name, null, describe(entry), pyproject, tree?.lineOf(listOf("tool", "pdm", "scripts"), name), listOf("pdm", "run", name))
            }
            // The full key path is passed so that line lookups inside hatchScripts match
            // pyproject.toml's nesting.
            hatchScripts(doc.at(listOf("tool", "hatch", "envs")), listOf("tool", "hatch", "envs"), tree, pyproject, ::add)
            doc.at(listOf("tool", "pixi", "tasks")).properties().forEach { (name, entry) ->
                add("pixi", name, null, describe(entry), pyproject, tree?.lineOf(listOf("tool", "pixi", "tasks"), name), listOf("pixi", "run", name))
            }
        }
        val hatch = ProjectFiles.join(dir, "hatch.toml")
        // hatch.toml holds the same envs tables at its top level, so the same walk runs with the
        // shorter path.
        tables(hatch) { doc, tree -> hatchScripts(doc.path("envs"), listOf("envs"), tree, hatch, ::add) }
        val pixi = ProjectFiles.join(dir, "pixi.toml")
        tables(pixi) { doc, tree ->
            doc.path("tasks").properties().forEach { (name, entry) ->
                add("pixi", name, null, describe(entry), pixi, tree?.lineOf(listOf("tasks"), name), listOf("pixi", "run", name))
            }
        }
        val toxIni = ProjectFiles.join(dir, "tox.ini")
        // Names come from env_list or envlist in the [tox] section, including indented
        // continuation lines, split on commas and newlines; generative names with braces, such as
        // py{311,312}, are dropped.
        files.readText(toxIni)?.lines()?.let { lines ->
            val listed = lines.dropWhile { it.trim() != "[tox]" }.drop(1).takeWhile { !it.startsWith("[") }
                .joinToString("\n").let { Regex("""(?m)^env_?list\s*=((?:.*\n?(?:[ \t]+.*\n?)*))""").find(it)?.groupValues?.get(1) }
                ?.split(',', '\n')?.map { it.trim() }?.filter { it.isNotEmpty() && '{' !in it }.orEmpty()
            val sections = lines.withIndex().mapNotNull { (i, l) -> Regex("""^\[testenv:([^\]]+)]""").find(l.trim())?.let { it.groupValues[1] to i + 1 } }.toMap()
            (listed + sections.keys).distinct().forEach { name ->
                add("tox", name, null, null, toxIni, sections[name], listOf("tox", "-e", name))
            }
        }
        val noxfile = ProjectFiles.join(dir, "noxfile.py")
        // A session is a def after @nox.session, with other decorators allowed between;
        // match.range.last falls on the function name, so counting newlines before it gives the
        // def line.
        files.readText(noxfile)?.let { text ->
            Regex("""@nox\.session[^\n]*\n(?:\s*@[^\n]*\n)*\s*def\s+(\w+)""").findAll(text).forEach { match ->
                val line = text.substring(0, match.range.last).count { it == '\n' } + 1
                add("nox", match.groupValues[1], null, null, noxfile, line, listOf("nox", "-s", match.groupValues[1]))
            }
        }
        return runs
    }

    /** Standard commands for the entry points beside [manifest]: manage.py's commands, main.py and app.py. */
    fun listSuggestions(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        // The manifest only fixes the folder; its contents are not read here.
        val dir = ProjectFiles.parentDir(manifest)
        val source = listTasks(dir, files)
        val env = resolve(dir, files) ?: ResolvedPython(null)
        // Under a manager the interpreter runs through the prefix, as in uv run python; plain pip
        // uses the environment's bin/python or python3 from PATH.
        val python = PythonTasks.runPrefix(source.manager)?.plus("python") ?: listOf(PythonTasks.python(env))
        // Plain pip runs need the environment made first.
        val setup = source.syncScript?.takeIf { env.environment == null }
            ?.let { RunConfigHelper.createRunConfiguration("${source.manager}: sync", dir, listOf("/bin/sh", "-c", it), id) }
        // Every suggestion carries the same setup run, which is non-null only for pip projects
        // whose resolver gave a venv script and which have no environment yet.
        fun suggest(name: String, vararg args: String) = RunSuggestion(
            RunConfigHelper.createRunConfiguration(name, dir, python + args, id, mapOf("PYTHONUNBUFFERED" to "1")),
            setup,
        )
        val suggestions = mutableListOf<RunSuggestion>()
        if (files.exists(ProjectFiles.join(dir, "manage.py"))) {
            // Gives one run per command, so "Django: migrate" runs python manage.py migrate.
            djangoCommands.forEach { suggestions += suggest("Django: $it", "manage.py", it) }
        }
        listOf("main.py", "app.py").filter { files.exists(ProjectFiles.join(dir, it)) }
            .forEach { suggestions += suggest("Python: $it", it) }
        return suggestions
    }

    private fun hatchScripts(
        envs: JsonNode,
        path: List<String>,
        tree: TomlTree?,
        file: String,
        add: (String, String, String?, String?, String, Int?, List<String>) -> Unit,
    ) {
        // The default env's scripts run by bare name and the others run as env:name, so script cov
        // in env test runs hatch run test:cov with group test.
        envs.properties().forEach { (env, table) ->
            table.path("scripts").properties().forEach { (name, entry) ->
                val target = if (env == "default") name else "$env:$name"
                add("hatch", name, env.takeIf { it != "default" }, describe(entry), file, tree?.lineOf(path + listOf(env, "scripts"), name), listOf("hatch", "run", target))
            }
        }
    }

    /** A script entry's text: the string, a table's `help` or `cmd`, or an array's commands. */
    private fun describe(entry: JsonNode): String? = when {
        entry.isString -> entry.asString()
        // An array of commands reads as one shell line: ["ruff check .", "mypy ."] gives "ruff
        // check . && mypy .".
        entry.isArray -> entry.values().joinToString(" && ") { it.asString("") }
        else -> (entry.path("help").takeIf { it.isString } ?: entry.path("cmd").takeIf { it.isString } ?: entry.path("shell"))
            .asString("").ifEmpty { null }
    }

    // path() yields a missing node instead of null for absent keys, so properties() on the result
    // is simply empty.
    private fun JsonNode.at(path: List<String>): JsonNode = path.fold(this) { node, key -> node.path(key) }

    private companion object {
        val toml: TomlMapper = TomlMapper.builder().build()

        /**
         * Any parse failure becomes null, and callers skip the file.
         */
        fun readToml(text: String): JsonNode? = runCatching { toml.readTree(text) }.getOrNull()

        /** Tools with their own config files. */
        val toolConfigs = mapOf(
            "pytest" to listOf("pytest.ini", "conftest.py"),
            "ruff" to listOf("ruff.toml", ".ruff.toml"),
            "mypy" to listOf("mypy.ini", ".mypy.ini"),
        )

        val djangoCommands = listOf("runserver", "migrate", "makemigrations", "createsuperuser", "shell", "test")
    }
}
