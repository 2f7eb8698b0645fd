package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.PythonLockGraph
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PythonDeclared
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask
import com.altatix.runner.toolchain.PythonScriptRun
import com.altatix.runner.toolchain.RunSuggestion
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Build panel contributions for Python projects: tasks, declared scripts, standard commands,
 * uv workspace packages, dependencies and the Python run configurations.
 */
class PythonPanelProvider(
    private val toolchain: PythonToolchain = PythonToolchain(),
    private val resolver: PathFinder = EnvPathLocator(),
) : SyncBuilder {
    override val kinds: Set<String> = setOf("python")

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runConfigurations: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val pyproject = ProjectFiles.join(project.dir, "pyproject.toml")
        // When the directory has no `pyproject.toml`, the panel's own manifest is used for
        // suggestions and command nodes.
        val manifest = if (files.exists(pyproject)) pyproject else project.manifest
        // Toolchain failures leave the section empty instead of failing the whole panel.
        val scripts = runCatching { toolchain.listScripts(project.dir, files) }.getOrDefault(emptyList())
        // Builtin suggestions are compared with declared scripts by their rendered command line,
        // so a suggestion whose command line equals a script's is left out.
        val scriptLines = scripts.mapTo(mutableSetOf()) { RunConfigHelper.commandLine(it.definition) }
        // Standard suggestions sit under a Commands section beside the declared Scripts.
        // Ones that need setup or duplicate a declared script are left out.
        val builtins = runCatching { toolchain.listSuggestions(manifest, files) }.getOrDefault(emptyList())
        // Suggestions that carry a setup note are omitted entirely, not shown with the note.
        val builtinScripts =
            builtins.filter { it.setup == null && RunConfigHelper.commandLine(it.definition) !in scriptLines }
        // Project scripts go under Scripts; tox/nox environments are grouped under Tasks and the
        // other tools' entries are grouped under Scripts.
        val (projectScripts, otherScripts) = scripts.partition { it.script.source in projectSources }
        // tox and nox entries become Task groups with mode "task". The remaining tools' entries
        // are grouped under Scripts.
        val (toxNoxScripts, taskScripts) = otherScripts.partition { it.script.source in toxNoxSources }
        val tasks = buildTaskNodes(project, files) +
            listOfNotNull(
                MakefileTargets.makeTargetsNode(project, files),
                JustPanel.buildJustNode(project, files),
            ) + buildScriptGroups(toxNoxScripts, "task")
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection(
                "scripts",
                "Scripts",
                projectScripts.map { buildScriptNode(it, "script", "script:${it.script.name}") } +
                    buildScriptGroups(taskScripts, "script"),
            ),
            RunConfigHelper.createSection("commands", "Commands", builtinScripts.map { buildCommandNode(it, manifest) }),
            DjangoPanelBuilder.buildUrlsNode(project.dir, files),
            RunConfigHelper.createSection("packages", "Packages", buildWorkspacePackages(project.dir, pyproject, files)),
            buildDependenciesNode(project, files),
            RunConfigHelper.createRunnersSection(project.dir, runConfigurations) { isPythonCommand(it) },
        )
    }

    override fun getSyncLabel(
        project: PanelProject,
        files: ProjectFiles,
    ): String {
        val source = toolchain.listTasks(project.dir, files)
        // The label changes when either the task listing or the directory's file list changes.
        // Failures from `listTasks` are not caught here.
        return BuildPanelCaching.key(source, files.listFiles(project.dir))
    }

    override fun getManifestFiles(
        project: PanelProject,
        files: ProjectFiles,
    ): List<String> {
        val pyproject = project.manifest
        val projectPyproject = ProjectFiles.join(project.dir, "pyproject.toml")
        val root = files.listFiles(project.dir)
        val djangoFiles =
            root
                .filter { DjangoPanelBuilder.isDjangoConfigFile(it) }
                .map { ProjectFiles.join(project.dir, it) }
        // Nested `pyproject.toml`s under the panel root change Packages and Dependencies.
        val memberManifests =
            root
                .filter { it.endsWith("/pyproject.toml") && !PathFilter.isExcluded(it) }
                .map { ProjectFiles.join(project.dir, it) }
        // Top-level dependency files beside the pyproject: known tool configs, `.spec` files and
        // `requirements*.txt` / `requirements*.in`.
        val dependencyFiles =
            root
                .filter { !it.contains('/') && (it in dependencyFileNames || it.endsWith(".spec") || (it.contains("requirements") && (it.endsWith(".txt") || it.endsWith(".in")))) }
                .map { ProjectFiles.join(project.dir, it) }
        // Only top-level names (no "/") count as dependency files. For example,
        // "requirements-dev.in" counts but "docs/requirements.txt" does not. The Makefile,
        // justfile and lockfile lookups may return null, and those are dropped.
        return listOf(pyproject, projectPyproject)
            .plus(djangoFiles)
            .plus(memberManifests)
            .plus(dependencyFiles)
            .plus(MakefileTargets.findMakefile(project, files))
            .plus(JustPanel.findJustfile(project, files))
            .plus(findLockFile(project, files))
            .filterNotNull()
    }

    override fun getExtraFiles(
        project: PanelProject,
        files: ProjectFiles,
    ): List<String> {
        // Python sources and lockfiles under the project directory.
        val lock =
            files.listFiles(project.dir).filter {
                // Matching is by basename, so `.py` files and lockfiles at any depth under the
                // directory are included.
                it.endsWith(".py") || it.substringAfterLast('/') in lockFileNames
            }.map { ProjectFiles.join(project.dir, it) } +
                // A uv workspace keeps one lockfile at the workspace root, so existing `uv.lock`
                // files in the ancestor directories count as well.
                files
                    .ancestors(project.dir)
                    .drop(1)
                    .map { ProjectFiles.join(it, "uv.lock") }
                    .filter { files.exists(it) }
        return lock + MakefileTargets.listMakefiles(project) + JustPanel.justfilePaths(project)
    }

    /**
     * The Dependencies node: one resolved subtree for each root (the project and its uv workspace
     * members) whose lockfile yields a graph. When none does, the dependencies declared in the
     * project's own manifests are listed instead.
     */
    private fun buildDependenciesNode(
        project: PanelProject,
        files: ProjectFiles,
    ): BuildPanelNodeResponse? {
        val manifest = ProjectFiles.join(project.dir, "pyproject.toml")
        // Member roots are the parent directories of each package node's `pyproject.toml`.
        val roots = listOf(project.dir) + buildWorkspacePackages(project.dir, manifest, files).mapNotNull { node -> node.file?.let { ProjectFiles.parentDir(it) } }
        // Roots are passed as "." for the project directory because `buildGraph` tells the panel
        // root from members by that value. Roots whose graph is null are dropped.
        val graphs = roots.mapNotNull { root -> buildGraph(project, files, displayCwd(project, root))?.let { root to it } }
        if (graphs.isNotEmpty()) {
            return RunConfigHelper.createSection(
                "dependencies",
                "Dependencies",
                graphs.map { (root, graph) ->
                    val nodeId = "resolved:${displayCwd(project, root)}"
                    val name = readProjectName(root, project, files)
                    // For example, a member gives "packages/api · <graph summary>", while the root
                    // shows only the summary.
                    val summary = listOfNotNull(root.takeIf { it != project.dir }, DependencyTrees.summarize(graph)).joinToString(" · ")
                    val rootManifest = ProjectFiles.join(root, "pyproject.toml")
                    // When the root has no `pyproject.toml`, the node points at the lockfile
                    // instead, which may be null.
                    BuildPanelNodeResponse(nodeId, name, "configuration", summary, file = if (files.exists(rootManifest)) rootManifest else findLockFile(project, files), graphKey = displayCwd(project, root))
                },
            )
        }
        // The fallback lists only the project directory's declarations, not those of workspace
        // members.
        return RunConfigHelper.createSection("dependencies", "Dependencies", PythonDeclared.toBuildPanelNodes(readDeclaredDependencies(project.dir, files)))
    }

    /**
     * The dependencies declared in a directory's `pyproject.toml` and its top-level
     * `requirements*.txt` files.
     */
    private fun readDeclaredDependencies(
        directory: String,
        files: ProjectFiles,
    ): List<PythonDeclared.Declared> {
        val pyproject = ProjectFiles.join(directory, "pyproject.toml")
        val pyprojectText = files.readText(pyproject)
        val fromPyproject = if (pyprojectText != null) PythonDeclared.parsePyproject(pyproject, pyprojectText) else emptyList()
        val fromRequirements =
            files
                .listFiles(directory)
                .filter { !it.contains('/') && it.startsWith("requirements") && it.endsWith(".txt") }
                .sorted()
                .flatMap { name ->
                    val path = ProjectFiles.join(directory, name)
                    val text = files.readText(path)
                    if (text != null) PythonDeclared.parseRequirements(path, text) else emptyList<PythonDeclared.Declared>()
                }
        // Entries from `pyproject.toml` come first, then requirements files in sorted name order.
        // A missing file contributes nothing.
        return fromPyproject + fromRequirements
    }

    /**
     * The subproject's name: `project.name`, then Poetry's `tool.poetry.name`, then the project
     * name for the panel root or the directory's basename otherwise.
     */
    private fun readProjectName(
        directory: String,
        project: PanelProject,
        files: ProjectFiles,
    ): String {
        val text = files.readText(ProjectFiles.join(directory, "pyproject.toml"))
        // Unreadable or invalid TOML leaves `root` null, so the fallback name is used.
        val root = text?.let { runCatching { tomlMapper.readTree(it) }.getOrNull() }
        // A missing, non-string or empty `project.name` falls through to Poetry's name.
        root
            ?.path("project")
            ?.path("name")
            ?.asString("")
            ?.takeIf(String::isNotEmpty)
            ?.let { return it }
        root
            ?.path("tool")
            ?.path("poetry")
            ?.path("name")
            ?.asString("")
            ?.takeIf(String::isNotEmpty)
            ?.let { return it }
        // A member with no name in its manifest is labeled by its last path segment.
        return if (directory == project.dir) project.name else directory.substringAfterLast('/')
    }

    private fun findLockFile(
        project: PanelProject,
        files: ProjectFiles,
    ): String? {
        // The closest `uv.lock` in `ancestorDirs` order wins, and any `uv.lock` takes precedence
        // over a `poetry.lock`, which is looked for only in the project directory.
        val uvLock = files.ancestors(project.dir).map { ProjectFiles.join(it, "uv.lock") }.firstOrNull(files::exists)
        return uvLock ?: ProjectFiles.join(project.dir, "poetry.lock").takeIf(files::exists)
    }

    /**
     * This is the inverse of `resolveCwd`: the project directory is shown as "." and any other
     * path is kept as given.
     */
    private fun displayCwd(
        project: PanelProject,
        resolved: String,
    ): String = if (resolved == project.dir) "." else resolved

    private fun resolveCwd(
        project: PanelProject,
        cwd: String,
    ): String = if (cwd == ".") project.dir else cwd

    override fun buildGraph(
        project: PanelProject,
        files: ProjectFiles,
        cwd: String,
    ): DependencyGraph? {
        val lockFile = findLockFile(project, files) ?: return null
        val content = files.readText(lockFile) ?: return null
        val resolvedCwd = resolveCwd(project, cwd)
        // The root package is looked up in the lockfile by the subproject's name.
        if (lockFile.endsWith("uv.lock")) return PythonLockGraph.fromUvLock(content, readProjectName(resolvedCwd, project, files))
        val declared = readDeclaredDependencies(resolvedCwd, files)
        val lock = PythonLockGraph.fromPoetryLock(content, readProjectName(resolvedCwd, project, files), PythonDeclared.toAskedRequests(declared))
        // Other lockfiles only give a graph for the project root.
        return if (cwd == ".") lock else null
    }

    override fun buildNodesFromGraph(
        project: PanelProject,
        files: ProjectFiles,
        cwd: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        // Declared entries are read from the resolved directory, so "." reads the project
        // directory's files.
        val declaredByName = readDeclaredDependencies(resolveCwd(project, cwd), files).associateBy { it.name }
        return DependencyTrees.buildTrees(graph, cwd, "files") { findDeclaredFor(declaredByName, it) }
    }

    private fun buildTaskNodes(
        project: PanelProject,
        files: ProjectFiles,
    ): List<BuildPanelNodeResponse> {
        // When no Python environment resolves, the project shows no tasks at all; errors from the
        // toolchain are treated the same way.
        val env = runCatching { toolchain.resolve(project.dir, files) }.getOrNull() ?: return emptyList()
        val tasks = runCatching { PythonTasks.tasksFor(toolchain.listTasks(project.dir, files), env, files.listFiles(project.dir)) }.getOrDefault(emptyList())
        // `task.env` is added after `PYTHONUNBUFFERED`, so a task that sets that variable itself
        // overrides it.
        return tasks.map { task ->
            val config =
                RunConfigHelper.createRunConfiguration(
                    "${project.name}: ${task.label}",
                    project.dir,
                    task.command,
                    toolchain.id,
                    // Python buffers its output when not attached to a terminal; unbuffered output
                    // lets the panel stream the task as it runs.
                    mapOf("PYTHONUNBUFFERED" to "1") + task.env,
                )
            BuildPanelNodeResponse(
                "task:${task.id}",
                task.label,
                "task",
                task.detail,
                config,
                file = task.file,
                line = task.line,
                disabledReason = describeTaskIssues(task, env),
            )
        }
    }

    /**
     * A note on what a task lacks before it runs: the task's own missing note, plus the tools it
     * needs (the command it runs by bare name and the tools it declares) that are not found on the
     * environment's `bin` directory. Null when there is nothing to say.
     */
    private fun describeTaskIssues(
        task: PythonTask,
        env: ResolvedPython,
    ): String? {
        val environment = env.environment
        // With no environment there is no `bin` directory to pass, so the resolver gets an empty
        // list of roots.
        val roots = listOfNotNull(environment?.resolve("bin"))
        // The first command word counts as a needed tool only when it is a bare name, not a path.
        val runs = task.command.first().takeIf { '/' !in it && '\\' !in it }?.let { it to "runs the task" }
        val missing =
            (listOfNotNull(runs) + task.needs.toList().filterNot { it.first == runs?.first })
                .filter { resolver.find(it.first, roots) == null }
                .takeIf(List<*>::isNotEmpty)
                ?.let { "Needs ${it.joinToString(" and ") { need -> formatNeed(need) }}, which ${if (it.size == 1) "is" else "are"} not on this machine." }
        // The task's own note comes first, then the missing tools, joined by a space. The result
        // is null only when both are absent.
        return listOfNotNull(task.missing, missing).joinToString(" ").takeIf(String::isNotEmpty)
    }

    // The word each tool uses for its entries; any other source counts them as commands.
    private val groupLabels =
        mapOf(
            "pdm" to "script",
            "hatch" to "script",
            "pixi" to "task",
            "tox" to "environment",
            "nox" to "session",
        )

    /**
     * Group scripts by their declaring tool; each group node shows how many entries it holds.
     */
    private fun buildScriptGroups(
        scripts: List<PythonScriptRun>,
        mode: String,
    ): List<BuildPanelNodeResponse> =
        scripts
            .groupBy { it.script.source }
            .map { (source, group) ->
                val label = groupLabels[source] ?: "command"
                // For example, three nox entries give "3 sessions", one tox entry gives "1
                // environment", and entries from an unlisted source give "2 commands".
                val count = "${group.size} $label${if (group.size != 1) "s" else ""}"
                // Ids are unique per source within one call. Child ids look like "pdm:g:name", or
                // "tox:name" when the entry has no sub-group.
                BuildPanelNodeResponse(
                    "group:$source",
                    source,
                    "group",
                    count,
                    file = group.first().script.file,
                    children = group.map { buildScriptNode(it, mode, "$source:${it.script.group?.let { g -> "$g:" } ?: ""}${it.script.name}") },
                )
            }

    /**
     * A declared script: labeled `group:name` when it belongs to a sub-group, else by its name;
     * described by the tool's detail, or by its command line for project scripts and when there
     * is no detail.
     */
    private fun buildScriptNode(
        run: PythonScriptRun,
        mode: String,
        id: String,
    ): BuildPanelNodeResponse {
        val label = run.script.group?.let { "$it:${run.script.name}" } ?: run.script.name
        // Project and Poetry scripts always show their command line. Other tools show their
        // detail, falling back to the command line when the detail is null.
        val described = run.script.detail.takeUnless { run.script.source in projectSources } ?: RunConfigHelper.commandLine(run.definition)
        return BuildPanelNodeResponse(
            id,
            label,
            mode,
            described,
            run.definition.copy(kind = toolchain.id),
            file = run.script.file,
            line = run.script.line,
        )
    }

    private fun buildCommandNode(
        suggestion: RunSuggestion,
        manifest: String,
    ): BuildPanelNodeResponse {
        // The panel shows only the part of the suggestion's name after its "<tool>: " prefix.
        val name = suggestion.definition.name.substringAfter(": ")
        return BuildPanelNodeResponse(
            "command:$name",
            name,
            "script",
            RunConfigHelper.commandLine(suggestion.definition),
            suggestion.definition.copy(kind = toolchain.id),
            file = manifest,
        )
    }

    /**
     * The members of a `[tool.uv.workspace]` declared in the manifest: the directories of nested
     * `pyproject.toml` files that match a `members` glob and no `exclude` glob.
     */
    private fun buildWorkspacePackages(
        cwd: String,
        manifest: String,
        files: ProjectFiles,
    ): List<BuildPanelNodeResponse> {
        val content = files.readText(manifest) ?: return emptyList()
        val root = runCatching { tomlMapper.readTree(content) }.getOrNull() ?: return emptyList()
        val workspace = root.path("tool").path("uv").path("workspace")
        val include = workspace.readStringArray("members")
        // With no `members` globs there are no packages, whatever `exclude` holds.
        if (include.isEmpty()) return emptyList()
        val exclude = workspace.readStringArray("exclude")
        val members =
            files
                .listFiles(cwd)
                .filter { it.endsWith("/pyproject.toml") && !PathFilter.isExcluded(it) }
                .map { ProjectFiles.parentDir(it) }
                .filter { member -> include.any { it.matches(member) } && exclude.none { it.matches(member) } }
                .sorted()
        return members.map {
            val packageDir = ProjectFiles.join(cwd, it)
            BuildPanelNodeResponse("package:$packageDir", it.substringAfterLast('/'), "package", packageDir, file = ProjectFiles.join(packageDir, "pyproject.toml"))
        }
    }

    private companion object {
        /** Command heads that mark a run configuration as a Python one. */
        val toolNames = setOf("uv", "poetry", "pdm", "pixi", "pipenv", "hatch", "conda", "tox", "nox", "maturin", "flit")

        private val tomlMapper: TomlMapper = TomlMapper.builder().build()

        /** Script sources that are the project's own scripts. */
        val projectSources = setOf("project", "poetry")

        /** Script sources listed under Tasks. */
        val toxNoxSources = setOf("tox", "nox")

        /** Top-level files that hold dependency or environment declarations. */
        val dependencyFileNames =
            setOf(
                "tox.ini",
                "tox.toml",
                "setup.cfg",
                "setup.py",
                "hatch.toml",
                "pixi.toml",
                "noxfile.py",
                "Pipfile",
                "environment.yml",
                "environment.yaml",
            )

        /** Lockfile names whose presence the panel watches. */
        val lockFileNames = setOf("uv.lock", "poetry.lock", "pdm.lock", "pixi.lock", "Pipfile.lock")

        /**
         * A glob over `/`-separated paths as a regex: `**` spans any number of segments and `*`
         * matches within one segment.
         */
        fun globToRegex(pattern: String): Regex =
            Regex(
                pattern.trim('/').split('/').joinToString("/") { segment ->
                    if (segment == "**") ".*" else segment.split('*').joinToString("[^/]*") { Regex.escape(it) }
                },
            )

        /** A `[tool.uv.workspace]` field's string entries as globs; empty when the field is not an array. */
        fun JsonNode.readStringArray(key: String): List<Regex> {
            val values = path(key)
            return if (values.isArray) {
                // Non-string entries are skipped; the rest are compiled as globs.
                values.toList().filter { it.isString }.map { globToRegex(it.asString()) }
            } else {
                emptyList()
            }
        }

        fun isPythonCommand(command: List<String>): Boolean {
            // An empty command is never treated as Python.
            val name = command.firstOrNull() ?: return false
            // The prefix check covers versioned interpreters such as `python3` or `python3.12`.
            return name in toolNames || name.startsWith("python")
        }

        /**
         * A declared dependency re-shaped as the facts a tree node shows (origin file and line),
         * looked up by the normalized package name.
         */
        fun findDeclaredFor(
            declared: Map<String, PythonDeclared.Declared>,
            name: String,
        ): DependencyTrees.Declared? =
            declared[NameNormalizer.normalize(name)]?.let { DependencyTrees.Declared(it.file, it.line) }

        /** Plain names of tools a task may need. */
        val toolDisplayNames =
            mapOf(
                "cargo" to "Rust's cargo",
                "cmake" to "CMake",
                "meson" to "Meson",
                "ninja" to "Ninja",
                "cc" to "a C compiler (cc)",
            )

        /** A needed tool, worded: its plain name (or command) followed by what it is needed for. */
        fun formatNeed(pair: Pair<String, String>): String {
            val tool = pair.first
            val purpose = pair.second
            // Tools without a plain name are shown by their command name, for example "meson"
            // becomes "Meson" but "gcc" stays "gcc".
            return "${toolDisplayNames[tool] ?: tool} ($purpose)"
        }
    }
}
