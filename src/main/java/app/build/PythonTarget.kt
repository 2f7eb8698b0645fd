package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.python.PythonChecker
import com.altatix.projectmodel.python.manager.PythonMachine
import java.nio.file.Files
import java.nio.file.Path

/**
 * Python. Units are found by their manifests, or by top-level .py or
 * .ipynb files in a directory without a project manifest. Checks run with
 * the project's mypy when its settings ask for it, else with pyright, else
 * as a compileall syntax pass.
 */
class PythonTarget(
    private val cacheDir: Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-pycache"),
    private val machineSupplier: () -> PythonMachine = { PythonMachine.local() },
) : Tool {
    override val id = "python"
    override val label = "Python"
    override val icon = "python"
    // Iteration order matters: findManifestFile takes the first name that exists, so with both
    // present pyproject.toml is chosen over requirements.txt.
    private val manifestNames =
        setOf("pyproject.toml", "setup.py", "setup.cfg", "Pipfile", "hatch.toml", "requirements.txt", "requirements.in", "environment.yml", "environment.yaml", "pixi.toml")
    override val extensions get() = manifestNames

    override fun discoverUnits(
        start: String,
        files: ProjectFiles
    ): List<BuildUnit> {
        val ws = ProjectFiles.parentDir(start)
        if (!WorkspaceMatcher.matches(ws) { file -> files.exists(file) }) return emptyList()
        // Without a project manifest, only a directory holding top-level
        // Python files or notebooks counts as a unit.
        val isBareScript =
            start.substringAfterLast('/') !in typeConfigFiles &&
                typeConfigFiles.none { files.exists(ProjectFiles.join(ws, it)) }
        // Without a project manifest and without top-level Python files or notebooks, the
        // directory yields no unit.
        if (isBareScript &&
            !this.hasTopLevelPython(ws, files)
        ) {
            return emptyList()
        }
        val declared =
            resolvePython(
                ws,
                files
            ).pyproject()
        // Order of preference is project.name, then tool.poetry.name, then the directory's last
        // segment. The root name is used when the unit is the root itself and that segment is
        // empty.
        val name =
            declared
                ?.let { d ->
                    listOf(d.path("project").path("name"), d.path("tool").path("poetry").path("name"))
                        .firstOrNull { it.isString }
                        ?.asString()
                }
                ?: ws.substringAfterLast('/').ifEmpty { files.rootName() }
        // No unit when none of the manifest names exists in the directory, even if Python files
        // are there.
        val marker = findManifestFile(ws, files) ?: return emptyList()
        return listOf(
            BuildUnit(
                id,
                ws,
                ProjectFiles.join(ws, marker),
                name
            )
        )
    }

    override val installHint = "pip install pyright (or npm install -g pyright)"

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        av: PathFinder
    ): LaunchConfig {
        val py = PythonResolver.resolve(this.resolvePython(unit.dir, files))
        val bins = listOfNotNull(py.environment?.resolve("bin"))
        // Tools may also sit in node_modules/.bin of the unit or of any
        // directory above it up to the root.
        val jsBins = files.ancestors(unit.dir).map { files.root().resolve(ProjectFiles.join(it, "node_modules/.bin")) }
        val mypy =
            py.environment?.let { env ->
                listOf("bin/mypy", "Scripts/mypy.exe").map { env.resolve(it) }.firstOrNull { Files.isRegularFile(it) }
            }
        // The environment's own mypy runs when the project's settings ask for it.
        if (mypy != null && isMypyAsked(unit.dir, files)) {
            // mypy settings that list their own files need no "." target.
            val targets = if (hasMypyConfig(unit.dir, files)) emptyList() else listOf(".")
            return LaunchConfig(
                launch =
                    RunLaunch(
                        executable = mypy.toString(),
                        args = listOf("--no-pretty", "--show-column-numbers", "--no-color-output", "--no-error-summary") + targets
                    ),
                provider = { MypyParser() },
                label = "Checked with the project's mypy, as its settings ask.",
                successCodes = setOf(0)
            )
        }
        // basedpyright is preferred over pyright. The environment's bin is listed before the
        // node_modules directories.
        val pyright = av.find(listOf("basedpyright", "pyright"), bins + jsBins)
        if (pyright != null) {
            // Without settings that ask for type checking, findings are read
            // as warnings and exit 1 still passes.
            val errorsAsWarnings = !isTypeCheckAsked(unit.dir, files)
            // --pythonpath is passed only when an interpreter was resolved. The target "." is
            // always last.
            val args = listOfNotNull(py.python?.let { listOf("--pythonpath", it.toString()) }).flatten() + "."
            return LaunchConfig(
                launch = RunLaunch(executable = pyright.toString(), args = args),
                provider = { PyrightParser(errorsAsWarnings) },
                label =
                    if (errorsAsWarnings) {
                        "Type findings are warnings: the project has no pyright or mypy settings asking for type checking."
                    } else {
                        null
                    },
                successCodes = if (errorsAsWarnings) setOf(0, 1) else setOf(0)
            )
        }
        // The interpreter is the environment's own, then python3 found by the finder, then a bare
        // python3.
        return LaunchConfig(
            launch =
                RunLaunch(
                    executable = py.python?.toString() ?: av.find("python3")?.toString() ?: "python3",
                    // Compile every tree below the unit; the excludes keep
                    // virtualenvs, dependency trees and build output out,
                    // as they are not this project's code.
                    args =
                        listOf(
                            "-m",
                            "compileall",
                            "-q",
                            "-x",
                            "(^|/)(\\.venv|venv|env|node_modules|\\.git|build|dist|\\.tox|\\.pixi|site-packages|__pycache__)(/|\$)",
                            "."
                        )
                ),
            provider = { CompileallParser() },
            // Keeps bytecache writes out of the project tree.
            env =
            mapOf(
                "PYTHONPYCACHEPREFIX" to cacheDir.toString()
            ),
            label = "Syntax only: install pyright for type errors ($installHint)."
        )
    }

    override fun createInvocation(
        unit: BuildUnit,
        files: ProjectFiles,
        av: PathFinder
    ): ToolInvocation? {
        val py = PythonResolver.resolve(this.resolvePython(unit.dir, files))
        // An interpreter was found, so there is no environment step to offer.
        if (py.found) return null
        // No interpreter was found: when the manager knows how to make the
        // environment, offer that command, since otherwise every import
        // would be reported missing.
        val cmd = py.sync ?: return null
        val install =
            if (cmd.script != null) {
                RunLaunch(
                    "shell",
                    interpreter = "/bin/sh",
                    command = "set -e\n" + cmd.script
                )
            } else {
                // When there is no script, words must hold at least one word, since first() throws
                // on an empty list.
                val bin = cmd.words.first()
                // A name the finder cannot resolve stays bare, so the shell looks it up on its own
                // PATH.
                val resolved = av.find(bin)?.toString() ?: bin
                // Each word is quoted separately: "my env" becomes 'my env', and it's becomes
                // 'it'\''s'.
                RunLaunch(
                    "shell",
                    interpreter = "/bin/sh",
                    command = "set -e\n" + (listOf(resolved) + cmd.words.drop(1)).joinToString(" ", transform = ::quote)
                )
            }
        return ToolInvocation(
            reason =
                "Its environment is not made (${py.manager.label}), so every import would be reported missing.",
            command = cmd.text,
            launch = install,
            cwd = unit.dir
        )
    }

    override fun createMetricsHook(
        unit: BuildUnit,
        files: ProjectFiles
    ): MetricsHook = PyrightAdapter(unit.dir)

    // Each call builds a fresh context and calls machineSupplier again, so nothing is cached
    // between checks.
    private fun resolvePython(
        dir: String,
        files: ProjectFiles
    ): ModuleContext = ModuleContext(dir, files, files.root(), machineSupplier())

    private fun isTypeCheckAsked(
        dir: String,
        files: ProjectFiles
    ) = PythonChecker.entries.any {
        // The pyproject is resolved again for each checker entry, and the scan stops at the first
        // checker that is asked.
        it.asked(
            resolvePython(dir, files).pyproject(),
            readSetupCfg(
                dir,
                files
            ),
            fileFinder(dir, files)
        )
    }

    private fun isMypyAsked(
        dir: String,
        files: ProjectFiles
    ) = PythonChecker.mypyAsked(resolvePython(dir, files).pyproject(), readSetupCfg(dir, files), fileFinder(dir, files))

    // A name counts as present when it exists in the directory or in any
    // directory above it.
    private fun fileFinder(
        dir: String,
        files: ProjectFiles
    ): (String) -> Boolean = { name -> files.ancestors(dir).any { files.exists(ProjectFiles.join(it, name)) } }

    private fun readSetupCfg(
        dir: String,
        files: ProjectFiles
    ) = files.readText(ProjectFiles.join(dir, "setup.cfg"))

    private fun hasMypyConfig(
        dir: String,
        files: ProjectFiles
    ): Boolean {
        // Unlike fileFinder, this looks only in the unit directory, not in the directories above
        // it.
        if (this.resolvePython(dir, files).pyproject()?.path("tool")?.path("mypy")?.has("files") == true) {
            return true
        }
        // A file that is missing or fails to parse counts as having no files key.
        return listOf("mypy.ini", ".mypy.ini", "setup.cfg")
            .any { name ->
                files.readText(ProjectFiles.join(dir, name))?.let { text ->
                    IniParser
                        .parse(text)
                        ?.sections()
                        ?.get("mypy")
                        ?.containsKey("files")
                } ==
                    true
            }
    }

    // Top-level .py files, a package's __init__.py one level down, or
    // notebooks up to one level down.
    private fun hasTopLevelPython(
        dir: String,
        files: ProjectFiles
    ) = files.listFiles(dir).any { path ->
        val depth = path.count { it == '/' }
        (
            path.endsWith(".py") &&
                (
                    depth ==
                        0 || (depth == 1 && path.endsWith("/__init__.py"))
                )
        ) ||
            (path.endsWith(".ipynb") && depth <= 1)
    }

    /**
     * POSIX single-quote escaping for a shell word; words made only of safe
     * characters pass unquoted.
     */
    private fun quote(s: String): String = if (s.matches(safeArgPattern)) s else "'" + s.replace("'", "'\\''") + "'"

    private fun findManifestFile(
        dir: String,
        files: ProjectFiles
    ) = this.extensions.firstOrNull { files.exists(ProjectFiles.join(dir, it)) }

    private companion object {
        // Words made only of these characters need no quoting in a POSIX shell.
        private val safeArgPattern = Regex("""[A-Za-z0-9_./:=@+,%-]+""")

        /**
         * A subset of manifestNames. A directory whose only manifest is a requirements,
         * environment or pixi file still counts as bare and needs Python files of its own to be a
         * unit.
         */
        private val typeConfigFiles =
            setOf(
                "pyproject.toml",
                "setup.py",
                "setup.cfg",
                "Pipfile",
                "hatch.toml"
            )
    }
}
