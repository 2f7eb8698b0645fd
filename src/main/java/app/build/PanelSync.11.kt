package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.DependencyTreeResponse
import com.altatix.client.response.ResolvedLibraryResponse
import com.altatix.client.response.StructureProjectResponse
import com.altatix.client.response.StructureRepositoryResponse
import com.altatix.client.response.StructureResponse
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow

class PanelSync(
    private val projectStore: ProjectStore,
    private val uiState: BuildLifecycle,
    private val logStore: LogStore,
    private val dirScanner: DirScanner,
    private val cacheStore: CacheStore,
    private val config: ProjectConfig,
    private val clock: () -> Long,
    private val cache: SyncCache,
    private val runIds: ConcurrentHashMap<Pair<String, String>, String>,
    private val lastKeys: ConcurrentHashMap<Pair<String, String>, String>,
    private val changes: MutableSharedFlow<Unit>,
) : StructureService {
    private fun withSyncState(
        response: StructureProjectResponse,
        path: Path,
        projects: List<String>,
        fingerprint: String,
        record: SyncRecord?,
        status: PanelStatus,
        key: Pair<String, String>,
    ): StructureProjectResponse =
        response.copy(
            repository = dirScanner.repositoryFor(path, response.dir),
            // Only Gradle projects list their build files.
            buildFiles =
                if (response.kind == "gradle") {
                    ProjectPaths.buildFiles(path, projects, response.dir)
                } else {
                    emptyList()
                },
            fingerprint = fingerprint,
            syncedAt = record?.syncedAt,
            stale = status.stale,
            manager = status.manager,
            framework = status.framework,
            runId = runIds[key],
            lastKey = lastKeys[key],
        )

    private fun structureResponse(
        tool: String,
        projects: List<String>,
        dirs: List<String>,
        path: Path,
    ): StructureResponse {
        val repositories =
            dirs.map { dir ->
                val relative = RepoPaths.relativeDir(path, dir)
                StructureRepositoryResponse(
                    dir = dir,
                    path = relative,
                    currentRevision = logStore.open(path, dir)?.use { it.currentRevision() },
                )
            }
        return StructureResponse(tool, projects, repositories)
    }

    private fun workspaceWithRecord(
        path: Path,
        projects: List<String>,
        root: String,
        projectId: String,
    ) = Workspace(path, projects) to cacheStore.getRecord(root, projectId)

    private fun fingerprint(
        project: PanelProject,
        workspace: Workspace,
        files: List<String>,
        record: SyncRecord?,
    ): String = config.fingerprint(project, workspace, files, record)

    private fun dependencyTree(
        project: PanelProject,
        path: Path,
        projects: List<String>,
        moduleId: String,
        root: String,
        projectId: String,
    ): DependencyTreeResponse {
        // A null result from the config yields a response carrying only the project and module
        // ids, with no nodes or rendered tree.
        val (graph, nodes) =
            config.dependencyTree(
                project,
                Workspace(path, projects),
                moduleId,
                cacheStore.getGraph(root, projectId, moduleId),
            ) ?: return DependencyTreeResponse(projectId, moduleId)
        return DependencyTreeResponse(projectId, moduleId, nodes, DependencyTrees.render(graph))
    }

    // Sort keys: number of path segments first, then the path itself.
    private fun nodeDepth(pair: Pair<*, String>): Int = pair.second.count { it == '/' }

    private fun nodePath(pair: Pair<*, String>): String = pair.second

    // Parent of a slash-separated path; null once the root has been reached.
    private fun parentDir(path: String): String? =
        if (path.isEmpty()) null else path.substringBeforeLast('/', "")

    /**
     * Depth counts slashes, so "a/b/c" gives 2. Both "" and "a" give 0.
     */
    private fun entryDepth(triple: Triple<String, *, *>): Int = triple.first.count { it == '/' }

    private fun entryPath(triple: Triple<String, *, *>): String = triple.first

    private fun describeWorkspace(
        path: Path,
        projects: List<String>,
        source: ProjectSyncSource,
        project: PanelProject,
    ) = Workspace(path, projects).let { workspace ->
        source.describe(project, workspace) to config.detect(project, workspace, source)
    }

    private fun parsePanels(
        path: Path,
        projects: List<String>,
        builder: StringBuilder,
        source: ProjectSyncSource,
        project: PanelProject,
        detailed: Boolean,
    ) = Workspace(path, projects).let { workspace ->
        val output = builder.toString()
        val (nodes, graphs) = source.parseNodes(project, workspace, output)
        // Graphs are only resolved when the output produced any nodes.
        Triple(
            nodes,
            graphs,
            if (nodes.isEmpty()) emptyMap() else source.resolveGraphs(project, workspace, output, detailed),
        )
    }

    private fun savePanelSync(
        path: Path,
        project: PanelProject,
        graphs: Map<String, DependencyGraph>,
        resolved: Map<String, DependencyGraph>,
        fingerprint: String,
        files: List<String>,
    ) {
        cacheStore.saveGraphs(path.toString(), project.id, graphs)
        cacheStore.saveResolved(path.toString(), project.id, resolved)
        // The record holding the fingerprint and file list is written after the graphs it
        // describes, stamped with the injected clock.
        cacheStore.saveRecord(path.toString(), project.id, SyncRecord(clock(), fingerprint, files))
    }

    private fun runRequest(
        source: ProjectSyncSource,
        project: PanelProject,
        path: Path,
        projects: List<String>,
    ): RunConfigurationRequest = source.runRequest(project, Workspace(path, projects))

    private fun parseGraphs(
        source: ProjectSyncSource,
        project: PanelProject,
        path: Path,
        projects: List<String>,
        builder: StringBuilder,
    ) = source.parseGraphs(project, Workspace(path, projects), builder.toString())

    private fun saveMergedSync(
        path: Path,
        project: PanelProject,
        graphs: Map<String, DependencyGraph>,
        resolved: Map<String, DependencyGraph>,
        fingerprint: String,
        files: List<String>,
    ) {
        // Both maps are stored as one graph map. Where a module key appears in both, the entry
        // from resolved replaces the one from graphs. Nothing is saved through saveResolved here.
        cacheStore.saveGraphs(path.toString(), project.id, graphs + resolved)
        cacheStore.saveRecord(path.toString(), project.id, SyncRecord(clock(), fingerprint, files))
    }

    // Versioned libraries from all cached Gradle and Maven graphs of the workspace.
    private fun resolvedLibraries(path: Path): List<ResolvedLibraryResponse> =
        cacheStore
            .loadGraphs(path.toString())
            .flatMap { (key, graphs) ->
                val tool = key.substringBefore(':')
                if (tool != "gradle" && tool != "maven") {
                    emptyList()
                } else {
                    // Components without a version are dropped. The final distinct removes repeats
                    // of the same tool, name and version across projects and modules.
                    graphs.values.flatMap { graph ->
                        graph.components
                            .filter { it.kind == "library" }
                            .mapNotNull { component ->
                                component.version?.let { version ->
                                    ResolvedLibraryResponse(tool, component.name, version)
                                }
                            }
                    }
                }
            }.distinct()

    private fun runConfigurations(path: Path) = cache.runConfigurations(path)

    private companion object {
        // The key is a name-based UUID derived from the path and tool, so the same pair always
        // yields the same key. The newline separates the two parts inside the hashed bytes.
        fun syncKey(
            path: Path,
            tool: String,
        ): String = "sync:" + UUID.nameUUIDFromBytes("$path\n$tool".toByteArray(StandardCharsets.UTF_8))
    }

    private class ProjectRef(
        val root: String,
        val tool: String,
        val dir: String,
        val name: String,
    )
}
