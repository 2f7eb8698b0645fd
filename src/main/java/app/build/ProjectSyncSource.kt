package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject

/** Extension point for contributing project metadata and panel nodes to sync. */
interface ProjectSyncSource {
    /** Build kinds handled by this sync provider. */
    val kinds: Set<String>

    /** Creates the run request for this sync. */
    fun createRunConfiguration(project: PanelProject, files: ProjectFiles): RunConfigurationRequest?

    /** File paths whose contents affect this project's sync result. */
    fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String>

    /** Extra files of the project; none by default. */
    fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> = emptyList()

    /** Builds panel nodes from the sync command output. */
    fun buildSyncNodes(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse>

    /** Returns dependency graphs built from the sync command output. */
    fun getDependencyGraphs(project: PanelProject, files: ProjectFiles, output: String): Map<String, DependencyGraph> = emptyMap()

    /** Builds panel nodes and dependency graphs from one sync response. */
    fun getSyncResult(project: PanelProject, files: ProjectFiles, output: String): Pair<List<BuildPanelNodeResponse>, Map<String, DependencyGraph>> =
        buildSyncNodes(project, files, output) to getDependencyGraphs(project, files, output)

    /** Returns label-to-file mappings from the sync command output. */
    fun exportSyncData(project: PanelProject, files: ProjectFiles, output: String, includeExtraNodes: Boolean): Map<String, String> = emptyMap()

    /**
     * This defaults to false for every kind. It takes an Int, unlike the String kinds set.
     */
    fun isSupported(kind: Int): Boolean = false
    /**
     * Null means this source offers no default run request.
     */
    fun createDefaultRunRequest(project: PanelProject, files: ProjectFiles): RunConfigurationRequest? = null
    /**
     * The default returns an empty pair and never calls buildSyncNodes or getDependencyGraphs.
     */
    fun getDefaultSyncResult(project: PanelProject, files: ProjectFiles, output: String): Pair<List<BuildPanelNodeResponse>, Map<String, DependencyGraph>> =
        emptyList<BuildPanelNodeResponse>() to emptyMap<String, DependencyGraph>()
    /**
     * Trees are built without a metadata label, unlike SyncBuilder.buildNodesFromGraph, which
     * passes "files".
     */
    fun buildGraphNodes(project: PanelProject, files: ProjectFiles, output: String, graph: DependencyGraph): List<BuildPanelNodeResponse> =
        DependencyTrees.buildTrees(graph, output)
}
