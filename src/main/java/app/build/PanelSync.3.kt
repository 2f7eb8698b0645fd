package app.build

import com.altatix.client.response.DependencyTreeResponse
import com.altatix.client.response.StructureTreeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class PanelSync(
    private val cache: TimingSource,
    private val currentProject: AtomicReference<Pair<String, Map<String, PanelProject>>>,
    private val panelStatusStore: CacheHolder<PanelStatus>,
    private val config: PanelRegistry,
    private val projectStore: BuildService,
    private val uiState: BuildLifecycle,
    private val logStore: ProjectResolver,
    private val treeStore: CacheHolder<PanelTree>,
) : StructureService {

    override suspend fun getStructureTree(
        path: Path,
        roots: List<String>,
        projectId: String,
    ): StructureTreeResponse {
        uiState.begin()
        // The path string is the key shared by the project cache and the tree store.
        val key = path.toString()
        // Cached projects apply only when they were recorded for this same path.
        val project = currentProject.get()?.takeIf { it.first == key }?.second?.get(projectId)
            ?: listStructureProjects(path, roots).firstOrNull { it.id == projectId }
                ?.let { PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) }
            ?: throw ToolException(404, "That project is no longer in the folder.")
        val runConfigs = readRunConfigurations(path)
        // File reads block, so they run on the IO dispatcher; runInterruptible interrupts the
        // blocking thread if the caller is cancelled.
        val (files, record) = runInterruptible(Dispatchers.IO) { toCacheEntry(path, roots, this, key, projectId) }
        // The sync id is built from the same files and record that the tree build below receives,
        // so id and tree come from one snapshot.
        val syncId = runInterruptible(Dispatchers.IO) {
            buildSyncId(this, project, files, runConfigs, record)
        }
        // The tree is built only inside this loader, keyed by path, project and sync id.
        val tree = treeStore.load(key, projectId, syncId) {
            runInterruptible(Dispatchers.IO) {
                config.buildTree(project, files, runConfigs, record)
            }
        }
        return StructureTreeResponse(projectId, syncId, tree.nodes)
    }

    override suspend fun dependencyTree(
        path: Path,
        roots: List<String>,
        projectId: String,
        languageId: String,
    ): DependencyTreeResponse {
        val key = path.toString()
        // Cached projects apply only when they were recorded for this same path.
        val project = currentProject.get()?.takeIf { it.first == key }?.second?.get(projectId)
            ?: listStructureProjects(path, roots).firstOrNull { it.id == projectId }
                ?.let { PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) }
            ?: throw ToolException(404, "That project is no longer in the folder.")
        return runInterruptible(Dispatchers.IO) {
            buildDependencyTree(this, project, path, roots, languageId, key, projectId)
        }
    }

    fun bindListeners(registry: ReportRegistry) {
        registry.register(treeStore.changes(), TreeNotifier(treeStore), TreeReloader(treeStore))
        registry.register(
            panelStatusStore.changes(),
            PanelStatusNotifier(panelStatusStore),
            PanelStatusReloader(panelStatusStore),
        )
    }

    private companion object SyncKeys {
        fun syncKey(path: Path, key: String): String {
            // The newline sits between path and key so that moving characters from one to the
            // other gives a different seed.
            val seed = "$path\n$key".toByteArray(StandardCharsets.UTF_8)
            // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same path and key always
            // give the same sync key, across calls and restarts.
            return "sync:${UUID.nameUUIDFromBytes(seed)}"
        }
    }

    private class StringQuad(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String,
    )

}
