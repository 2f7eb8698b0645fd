package app.build

import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

internal class PanelSync(
    private val projectStore: BuildService,
    private val uiState: BuildLifecycle,
    private val workspaceIndex: WorkspaceIndex,
    private val graphBuilder: DependencyGraphBuilder = DependencyGraphBuilder(),
    private val syncLog: BuildClient? = null,
    private val cacheStore: SyncStore = DefaultSyncStore(),
    private val config: PanelRegistry = PanelRegistry.Factory.create(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val panelBuilder: PanelNodeBuilder = DefaultPanelNodeBuilder(),
    private val buildPanel: suspend (Path, PanelProject) -> Unit = { _, _ -> },
) : StructureService {
    // SupervisorJob keeps one failed child job from cancelling the scope and the other sync jobs
    // started in it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val syncStates = ConcurrentHashMap<Pair<String, String>, String>()
    private val syncJobs = ConcurrentHashMap<Pair<String, String>, Job>()
    private val syncMessages = ConcurrentHashMap<Pair<String, String>, String>()
    private val trees = NamedStore<PanelTree>("Build panels \u00b7 trees")
    private val statuses = NamedStore<PanelStatus>("Build panels \u00b7 status")
    private val currentProject = AtomicReference<Pair<String, Map<String, PanelProject>>?>(null)
    // One extra buffer slot lets tryEmit succeed without suspending while a collector is still
    // busy. Each signal is a bare Unit, so a single pending signal is enough to trigger a refresh.
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val syncCounter = AtomicLong()

    private companion object SyncKeys {
        private val buildTools = listOf(
            StringQuad("maven", "Maven", "maven", "pom.xml"),
            StringQuad("node", "Node", "node", "package.json"),
            StringQuad("swift", "Swift package", "swift", "Package.swift"),
        )

        private val languageIds = listOf(
            "cpp",
            "java",
            "kotlin",
            "go",
            "python",
            "rust",
            "typescript",
            "swift",
        )

        /** Stable name-based UUID key for a workspace path and target. */
        fun sync(workspaceId: Path, targetKey: String): String {
            // The key is a name-based MD5 UUID, so the same path and target always give the same
            // key across runs. The newline separates path from target, and fixing UTF-8 keeps the
            // bytes independent of the platform charset.
            val sum = UUID.nameUUIDFromBytes("$workspaceId\n$targetKey".toByteArray(StandardCharsets.UTF_8))
            return "sync:$sum"
        }
    }

    /** Merges lifecycle updates, project store updates after the first one, and local sync events. */
    override fun changes(): Flow<Unit> = merge(
        uiState.updates(),
        projectStore.statusFlow().drop(1).map {},
        changes,
    )

    private class StringQuad(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String,
    )

}
