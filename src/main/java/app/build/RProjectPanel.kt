/*
 * Builds the build-panel tree for an R project from its DESCRIPTION and renv.lock files and from
 * the entry scripts found in its directory. buildNodes first checks that the project manifest can
 * be read. It then puts together sections for tasks, commands, dependencies and runners, and drops
 * any that come back null. For dependencies it uses the renv.lock graph from buildGraph when the
 * lock parses, and otherwise falls back to DESCRIPTION's fields. buildNodesFromGraph turns such a
 * graph into trees and links each declared package back to its DESCRIPTION line. DESCRIPTION is
 * read and parsed again by each method that needs it.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.LockGraph
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.r.RDescription
import com.altatix.projectmodel.r.RenvLock

/**
 * Build panel for R projects: package tasks from DESCRIPTION, renv tasks, Shiny/plumber/script
 * commands, and dependencies.
 */
class RProjectPanel(private val tools: PathFinder = EnvPathLocator()) : SyncBuilder {

    override val kinds: Set<String> = setOf("r")

    /**
     * Both paths are returned whether or not the files exist, unlike getExtraFiles, which keeps
     * only the files that are present.
     */
    override fun getManifestFiles(project: PanelProject, projectFiles: ProjectFiles): List<String> = listOf(
        ProjectFiles.join(project.dir, "DESCRIPTION"),
        ProjectFiles.join(project.dir, "renv.lock"),
    )

    /**
     * Checks the server files first and then the app files, so a project holding plumber.R and
     * main.R yields both paths in that order.
     */
    override fun getExtraFiles(project: PanelProject, projectFiles: ProjectFiles): List<String> =
        (SERVER_ENTRY_FILES + APP_ENTRY_FILES)
            .map { ProjectFiles.join(project.dir, it) }
            .filter { projectFiles.exists(it) }

    private val commands = PanelNodeFactory(tools, "Rscript", "R", "r", "brew install --cask r")

    override fun buildNodes(
        project: PanelProject,
        projectFiles: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // The text is thrown away; the read only decides whether any nodes are built, and an
        // unreadable manifest gives an empty list.
        projectFiles.readText(project.manifest) ?: return emptyList()

        // Null when DESCRIPTION is missing; the package tasks are then skipped, but the renv tasks
        // and the commands are still built.
        val desc = readDescription(project, projectFiles)
        val descPath = ProjectFiles.join(project.dir, "DESCRIPTION")
        val renvPath = ProjectFiles.join(project.dir, "renv.lock")
        val hasRenv = projectFiles.exists(renvPath)

        val tasksSection = buildList {
            if (desc != null) {
                add(
                    commands.taskNode(
                        project,
                        "build",
                        "build",
                        "Builds its source package (.tar.gz)",
                        listOf("R", "CMD", "build", "."),
                        descPath,
                    ),
                )
                add(
                    commands.taskNode(
                        project,
                        "install",
                        "install",
                        "Installs it into the R library",
                        listOf("R", "CMD", "INSTALL", "."),
                        descPath,
                    ),
                )
                // Matches testthat in any dependency field, so listing it only under Suggests
                // still adds the test task.
                if (desc.dependencies.any { it.name == "testthat" }) {
                    add(
                        commands.taskNode(
                            project,
                            "test",
                            "test",
                            "Runs its tests with testthat",
                            listOf("Rscript", "-e", "testthat::test_local()"),
                            descPath,
                        ),
                    )
                }
                // Reads DESCRIPTION again as raw text, so "RoxygenNote:" anywhere in the file adds
                // the task even when roxygen2 is not declared.
                if (desc.dependencies.any { it.name == "roxygen2" } ||
                    projectFiles.readText(descPath)?.contains("RoxygenNote:") == true
                ) {
                    add(
                        commands.taskNode(
                            project,
                            "document",
                            "document",
                            "Writes its docs and NAMESPACE with roxygen2",
                            listOf("Rscript", "-e", "roxygen2::roxygenise()"),
                            descPath,
                        ),
                    )
                }
            }
            if (hasRenv) {
                // Each pair gives one task; for "restore" this makes id "renv:restore", running
                // renv::restore(), anchored to renv.lock.
                for ((action, help) in RENV_ACTIONS) {
                    add(
                        commands.taskNode(
                            project,
                            "renv:$action",
                            action,
                            help,
                            listOf("Rscript", "-e", "renv::$action()"),
                            renvPath,
                        ),
                    )
                }
            }
        }

        // Resolves the name against the project directory, so every check below is relative to
        // that directory.
        fun exists(name: String) = projectFiles.exists(ProjectFiles.join(project.dir, name))
        val commandsSection = buildList {
            // A lone ui.R is not enough; with only ui.R and server.R present the node is anchored
            // to ui.R, and app.R wins whenever it exists.
            if (exists("app.R") || (exists("ui.R") && exists("server.R"))) {
                add(
                    commands.commandNode(
                        project,
                        "shiny",
                        "Shiny app",
                        listOf("Rscript", "-e", "shiny::runApp('.', launch.browser = FALSE)"),
                        ProjectFiles.join(project.dir, if (exists("app.R")) "app.R" else "ui.R"),
                    ),
                )
            }
            if (exists("plumber.R")) {
                add(
                    commands.commandNode(
                        project,
                        "plumber",
                        "plumber API",
                        listOf("Rscript", "-e", "plumber::pr_run(plumber::pr('plumber.R'))"),
                        ProjectFiles.join(project.dir, "plumber.R"),
                    ),
                )
            }
            // Plain script entry point only when no app was found
            if (isEmpty()) {
                // Takes the first file that exists in the order main.R, run.R, app.R; with main.R
                // and run.R both present this yields id "main" running "Rscript main.R".
                APP_ENTRY_FILES.firstOrNull { exists(it) }?.let { entry ->
                    add(
                        commands.commandNode(
                            project,
                            entry.removeSuffix(".R"),
                            entry,
                            listOf("Rscript", entry),
                            ProjectFiles.join(project.dir, entry),
                        ),
                    )
                }
            }
        }

        // The order of the sections is fixed as tasks, commands, dependencies, runners. A run
        // configuration counts as a runner when the last path part of its first argument is R or
        // Rscript; "/usr/bin/Rscript" gives "Rscript", and empty args give null, which does not
        // match.
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasksSection),
            RunConfigHelper.createSection("commands", "Commands", commandsSection),
            dependencyNode(project, projectFiles, desc, descPath),
            RunConfigHelper.createRunnersSection(project.dir, runConfigs) { args ->
                args.firstOrNull()?.substringAfterLast('/') in R_EXECUTABLES
            },
        )
    }

    // With renv.lock: the resolved graph; otherwise DESCRIPTION's dependencies grouped by field
    private fun dependencyNode(
        project: PanelProject,
        projectFiles: ProjectFiles,
        desc: RDescription?,
        descPath: String,
    ): BuildPanelNodeResponse? {
        // Passing "." means only the root module's graph is tried, which is the only directory
        // buildGraph accepts.
        val graph = buildGraph(project, projectFiles, ".")
        if (graph != null) {
            // A single node stands for the whole resolved graph, and its graphKey "." matches the
            // moduleDir that buildNodesFromGraph later receives.
            return RunConfigHelper.createSection(
                "dependencies",
                "Dependencies",
                listOf(
                    BuildPanelNodeResponse(
                        id = "resolved:.",
                        name = project.name,
                        kind = "configuration",
                        description = DependencyTrees.summarize(graph),
                        file = ProjectFiles.join(project.dir, "renv.lock"),
                        graphKey = ".",
                    ),
                ),
            )
        }

        // Without DESCRIPTION the map is empty, so the section is created from an empty list.
        val depsByField = desc?.dependencies?.groupBy { it.field } ?: emptyMap()
        // groupBy keeps the order in which fields first appear. Each child passes the field name
        // as project, and its configuration is "suggests" only for the Suggests field.
        val depNodes = depsByField.map { (field, group) ->
            val children = group.map { dep ->
                commands.dependencyNode(
                    project = field,
                    file = descPath,
                    coordinates = dep.name,
                    version = dep.constraint,
                    configuration = field.lowercase().takeIf { it == "suggests" },
                    line = dep.line,
                )
            }
            // The label is the field and the tooltip the count of its packages, e.g. "3" for three
            // Imports. The source line is that of the group's first dependency.
            commands.groupNode(
                id = "dependencies:$field",
                label = field,
                tooltip = group.size.toString(),
                file = descPath,
                line = group.first().line,
                children = children,
            )
        }
        return RunConfigHelper.createSection("dependencies", "Dependencies", depNodes)
    }

    override fun buildGraph(project: PanelProject, projectFiles: ProjectFiles, moduleDir: String): DependencyGraph? {
        // Any moduleDir other than the root gives no graph.
        if (moduleDir != ".") return null
        val lockText = projectFiles.readText(
            ProjectFiles.join(project.dir, "renv.lock"),
        ) ?: return null
        // An unreadable or unparsable lock returns null, which makes dependencyNode fall back to
        // DESCRIPTION's fields.
        val lock = RenvLock.parse(lockText) ?: return null
        val desc = readDescription(project, projectFiles)
        // Without DESCRIPTION, roots are the locked packages nothing else requires
        val declared = desc?.dependencies?.map {
            // With DESCRIPTION, each declared package becomes a direct edge whose scope is
            // "suggests" only for Suggests. Without it, a locked package is a root when no other
            // locked package lists it in its requirements; if A requires B, only A becomes a root.
            LockGraph.Direct(
                name = it.name,
                range = it.constraint,
                scope = it.field.lowercase().takeIf { field -> field == "suggests" },
            )
        } ?: lock.packages.filter { pkg -> lock.packages.none { pkg.name in it.requirements } }
            .map { LockGraph.Direct(it.name, null, null) }
        // associate keys the locked packages by name, so a repeated name keeps its last entry, and
        // base packages are passed in to be excluded.
        return LockGraph.buildGraph(
            projectName = project.name,
            directs = declared,
            locked = lock.packages.associate { it.name to LockGraph.Locked(it.version, it.requirements) },
            notInLabel = "renv.lock",
            excluded = BASE_PACKAGES,
        )
    }

    override fun buildNodesFromGraph(
        project: PanelProject,
        projectFiles: ProjectFiles,
        moduleDir: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        val descPath = ProjectFiles.join(project.dir, "DESCRIPTION")
        // Maps each declared package name to its DESCRIPTION line; a repeated name keeps its last
        // line, and a missing DESCRIPTION leaves the map empty.
        val manifestLines = readDescription(project, projectFiles)?.dependencies.orEmpty()
            .associate { it.name to it.line }
        // Names not found in the map give null, so only the packages DESCRIPTION declares are
        // linked back to a source line.
        return DependencyTrees.buildTrees(graph, moduleDir, "files") { declaredName ->
            manifestLines[declaredName]?.let { DependencyTrees.Declared(descPath, it) }
        }
    }

    /**
     * Null when DESCRIPTION cannot be read; otherwise the text is handed to RDescription.parse.
     */
    private fun readDescription(project: PanelProject, projectFiles: ProjectFiles): RDescription? =
        projectFiles.readText(ProjectFiles.join(project.dir, "DESCRIPTION"))
            ?.let(RDescription::parse)

    companion object {
        // Compared against the file name part of a run configuration's first argument.
        private val R_EXECUTABLES = setOf("R", "Rscript")

        // The order sets which script wins when several exist; app.R is last because its presence
        // already yields the Shiny command.
        private val APP_ENTRY_FILES = listOf("main.R", "run.R", "app.R")

        private val RENV_ACTIONS = listOf(
            "restore" to "Installs what renv.lock pins",
            "snapshot" to "Writes what the library has into renv.lock",
            "status" to "Says where the library and renv.lock differ",
        )
        // Together with APP_ENTRY_FILES this lists every file that getExtraFiles can report.
        private val SERVER_ENTRY_FILES = listOf("ui.R", "server.R", "plumber.R")

        // Base R packages, passed to the lock graph as exempt
        private val BASE_PACKAGES = setOf(
            "R", "base", "compiler", "datasets", "graphics", "grDevices", "grid", "methods",
            "parallel", "splines", "stats", "stats4", "tcltk", "tools", "utils",
        )
    }
}
