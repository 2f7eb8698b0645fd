package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

class PanelSync(
    private val projectStore: BuildProjects,
    private val uiState: BuildLifecycle,
    private val logStore: ProjectLogs = PlaceholderProjectLogs,
    private val runClient: BuildClient? = null,
    private val config: PanelConfig = PanelConfig.fromEnv(),
    private val cache: AnalyzeCache = AnalyzeCache.instance(),
) : PanelBuilder {

    // Run id per (module path, project id).
    private val runIds = ConcurrentHashMap<Pair<String, String>, String>()
    /**
     * One buffered slot lets tryEmit succeed while a collector is busy; a dropped extra signal
     * loses nothing, since each carries only Unit.
     */
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val generation = AtomicLong()

    private companion object {
        // Stable key derived from the module path and the project id.
        fun syncKey(path: Path, id: String): String {
            val bytes = "$path\n$id".toByteArray(StandardCharsets.UTF_8)
            // Name-based UUIDs are deterministic, so the same path and id always give the same
            // key.
            return "sync:" + UUID.nameUUIDFromBytes(bytes)
        }
    }

    private class SyncFields(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String
    )

    /**
     * Starts a second sync run for [project], collects its logs, waits for the run
     * to exit, then reads the synced panels and graphs and merges them with
     * [panels] and [graphs]. Failures to start the run or to read its result are
     * reported on stderr and end the sync.
     */
    private suspend fun syncPanelGraph(
        modulePath: Path,
        roots: List<String>,
        project: PanelProject,
        source: ProjectSyncSource,
        label: String,
        panels: List<BuildPanelNodeResponse>,
        graphs: Map<String, DependencyGraph>
    ) {
        val client = runClient ?: return
        val key = modulePath.toString() to project.id
        val response = try {
            val request = runInterruptible(Dispatchers.IO) {
                buildRunConfig(source, project, modulePath, roots)
            } ?: return
            // The sync key plus a suffix for the second run.
            val key2 = "${syncKey(modulePath, project.id)}:more"
            client.startRun(modulePath, key2, request)
        } catch (error: CancellationException) {
            // Rethrow cancellation so the generic Exception catch below never swallows a cancelled
            // coroutine.
            throw error
        } catch (error: Exception) {
            System.err.println(
                "Build panels: Sync of ${project.id} could not ask its second question. " +
                    "${error::class.simpleName}: ${error.message}"
            )
            return
        }
        /**
         * Recorded and signalled before logs are read, so observers see the run while it is still
         * going.
         */
        runIds[key] = response.id
        changes.tryEmit(Unit)
        val derivation = StringBuilder()
        try {
            // The full log text is kept and handed to resolveGraphs after the run exits.
            client.runLog(response.id).collect { derivation.append(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Log collection failures are ignored; the run's state decides.
        }
        /**
         * Suspends until a states snapshot lists this run as exited; it never returns for a run
         * that does not exit.
         */
        val settled = client.runs
            .first { runs -> runs.any { it.id == response.id && it.state == "exited" } }
            .firstOrNull { it.id == response.id }
        if (settled?.state != "exited") return
        val (syncedPanels, resolved) = try {
            runInterruptible(Dispatchers.IO) {
                resolveGraphs(source, project, modulePath, roots, derivation)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            System.err.println(
                "Build panels: Sync of ${project.id} answered its second question with what could not be read. " +
                    "${error::class.simpleName}: ${error.message}"
            )
            return
        }
        /**
         * Nothing synced means no merge and no generation bump.
         */
        if (syncedPanels.isEmpty() && resolved.isEmpty()) return
        // Replace panels by id with the synced ones and append the synced panels not yet present.
        val byId = syncedPanels.associateBy { it.id }
        /**
         * Existing order is kept and new panels go last: panels [a, b] with synced [b', c] give
         * [a, b', c].
         */
        val withAnswers = panels.map { byId[it.id] ?: it }
        val newcomers = syncedPanels.filter { answer -> panels.none { it.id == answer.id } }
        val nodes = withAnswers + newcomers
        runInterruptible(Dispatchers.IO) {
            mergeSyncRecord(modulePath, project, graphs, resolved, label, nodes)
        }
        /**
         * Bumped only after the merge has been written.
         */
        generation.incrementAndGet()
    }
}
