package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject

/** Extension point for build-system-specific panel metadata and dependency trees. */
interface SyncBuilder {
    /** Build kinds handled by this builder. */
    val kinds: Set<String>

    /** Builds panel nodes from newly run command responses. */
    fun buildNodes(project: PanelProject, files: ProjectFiles, responses: List<RunConfigurationResponse>): List<BuildPanelNodeResponse>

    /** Manifest files whose contents affect this builder's graph. */
    fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> = listOf(project.manifest)

    /** Optional command label of this builder. */
    fun getCommandName(project: PanelProject, files: ProjectFiles): String? = null

    /** Optional sync label of this builder. */
    fun getSyncLabel(project: PanelProject, files: ProjectFiles): String? = null

    /** Further paths whose presence, not contents, affects this builder's panel; none by default. */
    fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> = emptyList()

    /** Builds a structured graph from command output, when the builder supports one. */
    fun buildGraph(project: PanelProject, files: ProjectFiles, output: String): DependencyGraph? = null

    /** Builds panel nodes from a cached graph and the latest command output. */
    fun buildNodesFromGraph(project: PanelProject, files: ProjectFiles, output: String, graph: DependencyGraph): List<BuildPanelNodeResponse> =
        DependencyTrees.buildTrees(graph, output, mode = "files")
}
