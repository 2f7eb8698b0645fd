/*
 * Builds the Gradle sync command and turns its console output into panel nodes and dependency
 * graphs. createRunConfiguration writes an init script and asks for the full task list and
 * appDependencyTree in one run. getSyncResult parses that same output into task nodes, attaches
 * source lines found by scanning build files, and adds a Dependencies node. Graphs are keyed
 * "projectPath|configuration" by joinKey, and buildGraphNodes cuts that key at the first `|` to
 * find the project's build file and mark where each dependency is declared.
 */
package com.altatix.compiler.structure.panel

import app.build.AppDependencyParser
import app.build.CatalogParser
import app.build.DependencyParser
import app.build.GradlePanelBuilder
import app.build.GradleTaskParser
import app.build.GradleWrapperLocator
import app.build.PathFilter
import app.build.ProjectFiles
import app.build.ProjectSyncSource
import app.build.RunConfigHelper
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * Gradle: its tasks plus the **Dependencies** subtree. Tasks are listed via `gradle tasks --all`;
 * `appDependencyTree` rides along with the dependency-tree init script, and the graphs it prints are
 * read from the same output.
 */
internal class GradleTasksSync(
    private val reader: GradlePanelBuilder = GradlePanelBuilder(),
    private val scriptsDir: Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-build-panels"),
) : ProjectSyncSource {

    override val kinds: Set<String> = setOf("gradle")

    override fun createRunConfiguration(project: PanelProject, files: ProjectFiles): RunConfigurationRequest {
        // When no wrapper is located, the bare command name gradle is used instead.
        val executable = GradleWrapperLocator.locate(project.dir, files) ?: "gradle"
        val script = writeInitScript()
        // Without the init script, only the task list is requested.
        val graphArgs = if (script != null) listOf("appDependencyTree", "--init-script", script.toString()) else emptyList()
        // For example, with a located wrapper and a written script, this gives [wrapper, tasks,
        // --all, appDependencyTree, --init-script, <scriptsDir>/dependency-tree.init.gradle].
        val command = listOf(executable, "tasks", "--all") + graphArgs

        // The plain console option keeps the output as plain text for the parsers, and each sync
        // runs without the Gradle daemon.
        return RunConfigHelper.createRunConfiguration("Sync ${project.name}", project.dir, command + listOf("--console=plain", "--no-daemon"), "gradle")
    }

    /**
     * Returns absolute, sorted paths, so the same project always yields the same input list.
     */
    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> =
        files
            .listFiles(project.dir)
            .filter { file ->
                val name = file.substringAfterLast('/')
                // This matches on the file name alone, so a subproject's build.gradle.kts counts
                // just like the root one.
                val topLevelBuildFile = name in SCRIPT_FILES
                val catalog = file == "gradle/libs.versions.toml"
                val buildProperties = file == "gradle.properties"
                // For example, buildSrc/src/main/kotlin/conventions.gradle.kts counts here because
                // its first path segment is buildSrc.
                val precompiledScript = file.split('/').firstOrNull() == "buildSrc" && (name.endsWith(".gradle.kts") || name.endsWith(".gradle"))
                // Excluded paths never count as inputs.
                !PathFilter.isExcluded(file) && (topLevelBuildFile || catalog || buildProperties || precompiledScript)
            }
            .map { ProjectFiles.join(project.dir, it) }
            .sorted()

    /**
     * Same parse as getSyncResult, with the graph map dropped.
     */
    override fun buildSyncNodes(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): List<BuildPanelNodeResponse> = getSyncResult(project, files, output).first

    override fun getSyncResult(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): Pair<List<BuildPanelNodeResponse>, Map<String, DependencyGraph>> {
        val payloadTasks = GradleTaskParser.parseTaskList(output)
        // The graph-printing task is removed from the listing, and any group left empty is removed
        // with it.
        val tasks = payloadTasks.mapValues { (_, list) -> list.filter { it.name != "appDependencyTree" } }.filterValues { it.isNotEmpty() }

        // With no tasks parsed, for example after a failed run, no nodes and no graphs are
        // returned, even if graphs were printed.
        if (tasks.isEmpty()) {
            return emptyList<BuildPanelNodeResponse>() to emptyMap()
        }

        val found = reader.collectProjects(project, files)
        // Scans the build files of the found projects for task declarations; only the ones with a
        // known line become sites.
        val scanned = reader.collectTasks(project, files, found)

        // Source sites of the scanned tasks, keyed by project and task name.
        val sites = scanned.flatMap { (key, list) ->
            list.filter { it.line != null }.map { (key to it.name) to it }
        }.toMap()

        val tasksWithSite = tasks.mapValues { (key, tasks) ->
            tasks.map { task ->
                val located = sites[key to task.name]

                // A parsed task takes the file and line of the matching scanned declaration;
                // otherwise it stays unchanged.
                located?.let { task.copy(file = it.file, line = it.line) } ?: task
            }
        }

        // The graphs are nested by project path, then by configuration name.
        val graphs = AppDependencyParser.parseConfigurations(output)

        // listOfNotNull drops the Dependencies node when dependencyNodes returns null.
        val nodes = listOfNotNull(
            reader.buildTasksNode(project, files, found, tasksWithSite, "sync"),
            dependencyNodes(found, graphs),
        )

        // The nesting is flattened into joinKey keys, so project p with runtimeClasspath becomes
        // "p|runtimeClasspath", the same key the configuration node carries as graphKey.
        val graphByConfiguration =
            graphs.flatMap { (projectPath, configurations) ->
                configurations.map { (configuration, graph) -> joinKey(projectPath, configuration) to graph }
            }.toMap()

        return nodes to graphByConfiguration
    }

    override fun getDependencyGraphs(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): Map<String, DependencyGraph> =
        AppDependencyParser.parseConfigurations(output).flatMap { (projectPath, configurations) ->
            configurations.map { (configuration, graph) -> joinKey(projectPath, configuration) to graph }
        }.toMap()

    override fun buildGraphNodes(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        // The key before `|` is the project path.
        val projectPath = output.substringBefore("|")
        // When the project or its build text cannot be found, trees are built without declaration
        // sites.
        val found = reader.collectProjects(project, files).find { it.path == projectPath }
        val build = found?.build ?: return DependencyTrees.buildTrees(graph, output)
        val text = files.readText(build) ?: return DependencyTrees.buildTrees(graph, output)
        // Catalog aliases are matched in lower case against the accessor below.
        val catalog = CatalogParser.librariesByAlias(files.readText(ProjectFiles.join(project.dir, "gradle/libs.versions.toml")))
        // Line of each declaration in the build file, keyed by coordinate, project or catalog module.
        val index = DependencyParser.parseDependencies(build, text).mapNotNull { dependency ->
            val key = dependency.coordinate
                ?: dependency.project
                ?: dependency.accessor?.let { catalog[it.lowercase(Locale.ROOT)]?.module }

            // Declarations with no key are dropped; when two share a key, toMap keeps the later
            // line.
            key?.let { it to dependency.line }
        }.toMap()

        // For each dependency name, the callback returns its declaration site in this build file,
        // or null when it is not declared there.
        return DependencyTrees.buildTrees(graph, output) { name -> index[name]?.let { DependencyTrees.Declared(build, it) } }
    }

    /**
     * The **Dependencies** node: every configuration of every project, ordered by [CONFIGURATIONS],
     * or `null` when the output carried no graph.
     */
    private fun dependencyNodes(
        projects: List<GradleProject>,
        graphs: Map<String, Map<String, DependencyGraph>>,
    ): BuildPanelNodeResponse? {
        if (graphs.isEmpty()) {
            return null
        }

        val buildFiles = projects.associate { it.path to it.build }

        // Configurations outside CONFIGURATIONS are ranked at CONFIGURATIONS.size, so they follow
        // the four known ones and keep their map order, since sortedBy is stable. For example,
        // runtimeClasspath ranks 1 and annotationProcessor ranks 4.
        return reader.buildNode("dependencies", "Dependencies", "dependencies", projects, graphs.keys, "sync", false) { projectPath ->
            (graphs[projectPath] ?: emptyMap())
                .entries
                .sortedBy { (configuration, _) ->
                    CONFIGURATIONS.indexOf(configuration).let { if (it < 0) CONFIGURATIONS.size else it }
                }
                .map { (configuration, graph) ->
                    BuildPanelNodeResponse(
                        "classpath:" + joinKey(projectPath, configuration),
                        configuration,
                        "configuration",
                        DependencyTrees.summarize(graph),
                        file = buildFiles[projectPath],
                        group = "sync",
                        graphKey = joinKey(projectPath, configuration),
                    )
                }
        }
    }

    /**
     * Writes the init script into [scriptsDir] through a temp file moved into place, and returns its
     * path, or `null` when it could not be written.
     */
    private fun writeInitScript(): Path? =
        try {
            Files.createDirectories(scriptsDir)
            val target = scriptsDir.resolve("dependency-tree.init.gradle")
            // The temp file is staged in the same directory and then moved atomically, so a Gradle
            // run never reads a half-written script. The move replaces any script left by an
            // earlier sync.
            val staged = Files.createTempFile(scriptsDir, "dependency-tree", ".tmp")
            Files.writeString(staged, scriptText)
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            target
        } catch (failure: IOException) {
            // A failure here, including a file system that cannot move atomically, only logs the
            // error; the sync then runs without the dependency graphs.
            System.err.println("Build panels: Sync's dependency script could not be written to $scriptsDir. ${failure::class.simpleName}: ${failure.message}")
            null
        }

    private companion object {
        /**
         * Compared against the last path segment of each project file.
         */
        val SCRIPT_FILES = setOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts")

        val scriptText: String by lazy {
            // The resource is loaded once on first use, relative to this class's package, and the
            // non-null assertion throws when it is missing.
            val resource = GradleTasksSync::class.java.getResourceAsStream("dependency-tree.init.gradle")!!

            resource.use { String(it.readAllBytes(), StandardCharsets.UTF_8) }
        }

        /** Order in which a project's configurations are listed; others follow. */
        val CONFIGURATIONS = listOf("compileClasspath", "runtimeClasspath", "testCompileClasspath", "testRuntimeClasspath")

        /**
         * buildGraphNodes reads the project back as the text before the first `|`.
         */
        fun joinKey(project: String, configuration: String): String = "$project|$configuration"
    }
}
