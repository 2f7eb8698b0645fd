/*
 * Turns a Julia project's Project.toml into build-panel sections: package-manager tasks, runnable
 * scripts plus a REPL, dependencies, and saved runners whose command is julia. The dependency
 * section prefers the resolved graph from buildGraph, which needs both Project.toml and the first
 * existing lockfile to read and parse. If the graph is unavailable, it falls back to one row per
 * declared dependency. buildNodesFromGraph later expands that graph into trees, linking direct
 * packages back to their declaring line in Project.toml.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.LockGraph
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.julia.JuliaManifest
import com.altatix.projectmodel.julia.JuliaProject

/**
 * The build panel's Julia view.
 *
 * A Julia project is one `Project.toml` (+ a `Manifest.toml` to resolve) and a REPL. The
 * panel shows the daily package-manager tasks, the project's scripts, and its dependencies.
 */
class JuliaPanel(private val tools: PathFinder = EnvPathLocator()) : SyncBuilder {
    override val kinds: Set<String> = setOf("julia")

    private val nodeFactory = PanelNodeFactory(
        finder = tools,
        toolName = "julia",
        requirement = "Julia",
        shellName = "julia",
        installHint = "brew install juliaup && juliaup add release",
    )

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val projectFile = project.manifest  // the Project.toml
        // An unreadable or unparseable Project.toml yields no sections at all, not even the REPL
        // or runners.
        val text = files.readText(projectFile) ?: return emptyList()
        val parsed = JuliaProject.parse(text) ?: return emptyList()

        // Each task runs as a one-off process, e.g. "test" becomes julia --project=. -e "using
        // Pkg; Pkg.test()", with the task name as both id and label.
        val tasks = taskCommands.map { (task, description) ->
            nodeFactory.taskNode(project, task, task, description, listOf("julia", "--project=.", "-e", "using Pkg; Pkg.$task()"), projectFile)
        }

        // How the project is used: its entry scripts and the .jl files directly in bin/,
        // plus a REPL with the project loaded.
        val scripts = entryFiles.filter { files.exists(ProjectFiles.join(project.dir, it)) } +
            files.listFiles(project.dir).filter { it.startsWith("bin/") && it.endsWith(".jl") && it.count { ch -> ch == '/' } == 1 }.sorted()
        // Entry scripts come first in entryFiles order, then bin scripts sorted. The single-slash
        // filter keeps bin/serve.jl but drops bin/tools/x.jl.
        val commands = buildList {
            scripts.forEach { script ->
                val name = script.substringAfterLast('/').removeSuffix(".jl")
                // The node name is the file name without .jl, so bin/serve.jl shows as "serve".
                add(nodeFactory.commandNode(project, name, script, listOf("julia", "--project=.", script), ProjectFiles.join(project.dir, script)))
            }
            // The REPL node is added unconditionally, so this section is never empty once the
            // project parses.
            add(nodeFactory.commandNode(project, "repl", "A REPL with the project loaded", listOf("julia", "--project=."), projectFile))
        }

        // A Manifest.toml is the resolved graph — versions and what pulls what — so when there
        // is one it shows whole, with its version constraints alongside. Without one the panel
        // can only show what the Project.toml declares, line by line.
        val graph = buildGraph(project, files, ".")
        // Its graphKey "." is the only path buildGraph accepts, and its file is the lockfile
        // rather than Project.toml.
        val dependencies = if (graph != null) {
            listOf(
                BuildPanelNodeResponse(
                    id = "resolved:.",
                    name = project.name,
                    kind = "configuration",
                    description = DependencyTrees.summarize(graph),
                    file = findManifest(project, files),
                    graphKey = ".",
                ),
            )
        } else {
            // Test dependencies carry the "test" configuration and others none; the compat string
            // stands in for a version.
            parsed.dependencies.map { dep ->
                nodeFactory.dependencyNode(project = project.name, file = projectFile, coordinates = dep.name, version = dep.compat, configuration = if (dep.test) "test" else null, line = dep.line)
            }
        }

        // Sections for which the helpers return null are dropped.
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection("commands", "Commands", commands),
            RunConfigHelper.createSection("dependencies", "Dependencies", dependencies),
            RunConfigHelper.createRunnersSection(project.dir, runners) { it.isJuliaCommand() },
        )
    }

    companion object {
        /** The entry scripts that conventionally run a project. */
        private val entryFiles = listOf("main.jl", "run.jl", "app.jl")

        private val taskCommands = listOf(
            "instantiate" to "Installs what Manifest.toml resolved (or resolves it)",
            "test" to "Runs test/runtests.jl in its test environment",
            "update" to "Resolves the newest versions [compat] allows",
            "status" to "Lists its packages and their versions",
            "precompile" to "Compiles its packages ahead of their first use",
            "build" to "Runs its packages' build steps (deps/build.jl)",
        )

        /**
         * Compares the basename of the first argument, so "/usr/local/bin/julia" matches while
         * "julia-1.10" or an empty command does not.
         */
        private fun List<String>.isJuliaCommand(): Boolean = firstOrNull()?.substringAfterLast('/') == "julia"
    }

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // Lists every candidate lockfile path whether or not it exists, unlike findManifest.
        return listOf(project.manifest) + ManifestFinder.lockfileNames().map { ProjectFiles.join(project.dir, it) }
    }

    override fun buildGraph(project: PanelProject, files: ProjectFiles, path: String): DependencyGraph? {
        // Only the project root has a graph; any other path yields null.
        if (path != ".") return null
        val projectToml = files.readText(project.manifest) ?: return null
        val parsed = JuliaProject.parse(projectToml) ?: return null
        // Each step returns null on a missing file or failed parse, which sends buildNodes to its
        // declared-only fallback.
        val manifestPath = findManifest(project, files) ?: return null
        val manifestText = files.readText(manifestPath) ?: return null
        val manifest = JuliaManifest.parse(manifestText) ?: return null

        val directs = parsed.dependencies.map {
            LockGraph.Direct(it.name, it.compat, if (it.test) "test" else null)
        }
        // associate keeps the last entry when two packages share a name.
        val locked = manifest.packages.associate { it.name to LockGraph.Locked(it.version, it.dependencies) }
        return LockGraph.buildGraph(project.name, directs, locked, "Manifest.toml")
    }

    override fun buildNodesFromGraph(
        project: PanelProject,
        files: ProjectFiles,
        path: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        val projectText = files.readText(project.manifest)
        // If Project.toml cannot be read or parsed, this is empty and the trees carry no
        // declaration links.
        val dependencies = projectText?.let { JuliaProject.parse(it) }?.dependencies.orEmpty()
        val by = dependencies.associate { it.name to it.line }
        // Direct packages resolve to their Project.toml line, while transitive ones get null.
        return DependencyTrees.buildTrees(graph, path, "files") { name ->
            by[name]?.let { DependencyTrees.Declared(project.manifest, it) }
        }
    }

    /** The first manifest file that exists in the project directory, if any. */
    private fun findManifest(project: PanelProject, files: ProjectFiles): String? =
        ManifestFinder.lockfileNames()
            .map { ProjectFiles.join(project.dir, it) }
            .firstOrNull { files.exists(it) }
}
