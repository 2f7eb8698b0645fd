/*
 * Handles the Maven side of project sync. It builds a run configuration that prints the dependency
 * tree with the Maven dependency plugin, then turns that output into per-module dependency graphs
 * and panel nodes. getDependencyGraphs parses the output and matches each tree to a module POM by
 * artifactId. buildSyncNodes builds on it to emit one node per module under a Dependencies
 * section, and buildGraphNodes expands one graph while linking declared dependencies to their
 * pom.xml lines. Graph keys are module paths with the root written as ".", so every method goes
 * through emptyToDot to agree on them.
 */
package com.altatix.compiler.structure.panel

import app.build.MavenPanel
import app.build.MavenTreeParser
import app.build.PomLoader
import app.build.ProjectFiles
import app.build.ProjectSyncSource
import app.build.RunConfigHelper
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import java.util.Properties

class MavenDependencySync(
    private val reader: MavenPanel = MavenPanel(),
) : ProjectSyncSource {

    override val kinds: Set<String> = setOf("maven")

    override fun createRunConfiguration(
        project: PanelProject,
        files: ProjectFiles,
    ): RunConfigurationRequest = RunConfigHelper.createRunConfiguration(
        name = "Sync ${project.name}",
        cwd = project.dir,
        command = listOf(
            reader.getExtraFiles(project, files).firstOrNull()?.let { files.root().resolve(it).toString() } ?: "mvn",
            "-B",
            "org.apache.maven.plugins:maven-dependency-plugin:${getDependencyPluginVersion()}:tree",
            "-Dverbose",
        ),
        kind = "maven",
    )

    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> =
        reader.getManifestFiles(project, files).filter { files.exists(it) }.sorted()

    override fun getExtraFiles(
        project: PanelProject,
        files: ProjectFiles,
    ): List<String> = reader.getExtraFiles(project, files)

    override fun buildSyncNodes(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): List<BuildPanelNodeResponse> {
        // Nodes are built only for modules that have a parsed graph, so output with no trees gives
        // no section.
        val trees = getDependencyGraphs(project, files, output)
        if (trees.isEmpty()) return emptyList()
        val modules = reader.collectModulePoms(project, PomLoader(files))
        val children = modules.mapNotNull { (file, pom) ->
            val graph = trees[emptyToDot(file)] ?: return@mapNotNull null
            BuildPanelNodeResponse(
                id = "module-dependencies:${emptyToDot(file)}",
                name = pom.artifactId ?: file.substringAfterLast('/'),
                kind = "configuration",
                description = listOfNotNull(
                    file.takeIf { it != project.dir },
                    DependencyTrees.summarize(graph),
                ).joinToString(" · "),
                file = pom.path,
                group = "sync",
                graphKey = emptyToDot(file),
            )
        }
        return listOfNotNull(
            RunConfigHelper.createSection(
                id = "dependencies",
                name = "Dependencies",
                nodes = children,
                group = "sync",
            ),
        )
    }

    override fun getDependencyGraphs(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): Map<String, DependencyGraph> {
        val mavenTrees = MavenTreeParser.parse(output)
        if (mavenTrees.isEmpty()) return emptyMap()
        val modules = reader.collectModulePoms(project, PomLoader(files))
        // Holds groupId:artifactId for every module that has an artifactId, so dependencies on
        // sibling modules can be marked as project components.
        val projectArtifacts = modules.mapNotNull { (_, pom) ->
            pom.artifactId?.let { "${pom.groupId}:$it" }
        }.toSet()
        return modules.mapNotNull { (file, pom) ->
            val artifact = pom.artifactId ?: return@mapNotNull null
            val graph = mavenTrees[artifact] ?: return@mapNotNull null
            val moduleKey = emptyToDot(file)
            val components = graph.components.map {
                if (projectArtifacts.contains(it.name)) it.copy(kind = "project") else it
            }
            moduleKey to DependencyGraph(components)
        }.toMap()
    }

    override fun buildGraphNodes(
        project: PanelProject,
        files: ProjectFiles,
        dir: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        // Dir "." maps to an empty prefix, so the root POM path is joined from "" and "pom.xml".
        val pomPath = ProjectFiles.join(dir.takeUnless { it == "." }.orEmpty(), "pom.xml")
        val declared = PomLoader(files).loadPom(pomPath)?.dependencies.orEmpty()
        // Maps each dependency declared in this POM to its line, so tree entries declared directly
        // can point back to that line.
        val declaredLines = declared.associate { it.name to it.line }
        return DependencyTrees.buildTrees(graph, dir) { name ->
            if (name in declaredLines) DependencyTrees.Declared(pomPath, declaredLines[name]) else null
        }
    }

    private companion object {
        /**
         * The version is read at most once, on first use, and is then shared by all instances.
         */
        private val pluginVersionLazy = lazy { readPluginVersion() }

        /**
         * Throws if the properties file has no dependency entry.
         */
        fun getDependencyPluginVersion(): String = pluginVersionLazy.value!!

        /**
         * Turns the root module's empty path into ".", so "" becomes "." while "core" stays
         * "core".
         */
        fun emptyToDot(s: String): String = if (s.isEmpty()) "." else s

        private fun readPluginVersion(): String? {
            val properties = Properties()
            // The name resolves relative to this class's package, and a missing resource fails
            // with a NullPointerException.
            MavenDependencySync::class.java.getResourceAsStream("maven-plugins.properties")!!.use { stream ->
                properties.load(stream)
            }
            return properties.getProperty("dependency")
        }
    }
}
