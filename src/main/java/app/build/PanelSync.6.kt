package app.build

import com.altatix.client.response.StructureResponse
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableSharedFlow

class PanelSync(
  private val projectStore: BuildService,
  private val uiState: BuildLifecycle,
  private val logStore: ProjectResolver,
  /** The Run engine client, or null when none is configured: then no panel run is started. */
  private val runClient: BuildClient?,
  /** Looks up the sync source for a project kind. */
  private val config: PanelRegistry,
  private val cache: TimingSource,
  private val scope: CoroutineScope,
  private val runIds: ConcurrentHashMap<Pair<String, String>, String>,
  private val lastKeys: ConcurrentHashMap<Pair<String, String>, String>,
  /** Fired every time a sync changes what the Structure shows. */
  private val changes: MutableSharedFlow<Unit>,
  private val counter: AtomicLong,
) : StructureService {
  /**
   * The key depends only on the root and the project id, so starting the same project again under
   * the same root reuses the same idempotency key.
   */
  private companion object SyncKeys {
    /**
     * The sync's run idempotency key, derived from the root and the project id.
     */
    fun syncKey(
      path: Path,
      projectId: String,
    ): String = "sync:${UUID.nameUUIDFromBytes("$path\n$projectId".toByteArray(StandardCharsets.UTF_8))}"
  }

  private class Quad(
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
  )

  override suspend fun buildProject(
    path: Path,
    roots: List<String>,
    projectId: String,
  ): StructureResponse {
    val structure = loadStructure(path, roots)
    /**
     * A project id missing from the folder is reported as 404 rather than ignored.
     */
    val found =
      structure.projects.firstOrNull { it.id == projectId } ?: throw ToolException(404, "That project is no longer in the folder.")
    val servers = languageServersFor(found.kind, found.dir, roots)
    for (adapter in servers) {
      val workspace = adapter.pathResolver()(path, path.resolve(found.manifest))
      // Any session already open for this workspace is released and forgotten before a new one is
      // opened.
      uiState.runningServer(adapter.languageId(), workspace)?.let { uiState.release(it) }
      uiState.forget(workspace)
      // The reply does not wait for the language servers to open.
      scope.launch {
        uiState.open(adapter, workspace)
      }
    }
    // A run is started only when an engine is configured and the project's kind has a sync source.
    val supplied = config.syncFor(found.kind)
    if (runClient != null && supplied != null) {
      val project = PanelProject(found.id, found.kind, found.name, found.dir, found.manifest)
      startPanelRun(path, roots, project, found.label, supplied)
    }
    // Re-read the projects so the reply reflects the run that was just started.
    return loadStructure(path, roots)
  }

  /**
   * Starts the panel run for a project under its sync key, unless a run is already recorded for it.
   */
  private suspend fun startPanelRun(
    path: Path,
    roots: List<String>,
    project: PanelProject,
    label: String,
    cw: ProjectSyncSource,
  ) {
    // Returns when no engine is configured.
    val client = runClient ?: return
    val key = path.toString() to project.id
    // A project with a recorded run is not started again until the background job below removes
    // its entry.
    if (runIds.containsKey(key)) return
    // This blocking work runs on the IO dispatcher and is interrupted if the coroutine is
    // cancelled. A null request starts nothing and emits no change.
    val (request, graphId) = runInterruptible(Dispatchers.IO) { pairWithGraph(path, roots, cw, project, this) }
    if (request == null) return
    val response =
      try {
        client.startRun(path, SyncKeys.syncKey(path, project.id), request)
      } catch (e: CancellationException) {
        // Honor structured concurrency.
        throw e
      } catch (exception: Exception) {
        System.err.println(
          "Build panels: Sync of ${project.id} could not start. ${exception::class.simpleName}: ${exception.message}",
        )
        // Record why the sync did not start.
        lastKeys[key] = "Sync could not start: the Run panel may be running all it can. Stop a run and try again."
        changes.tryEmit(Unit)
        return
      }
    // The run id is recorded and the earlier failure message cleared before listeners are told.
    runIds[key] = response.id
    lastKeys.remove(key)
    changes.tryEmit(Unit)
    // Run the sync in the background; the project's run entry is cleared when it ends.
    scope.launch {
      try {
        syncStructureDetailed(path, roots, project, label, cw, response.id, graphId)
      } finally {
        // Whatever the body did, release the project so a later sync can start it again.
        runIds.remove(key)
        // Emitted on the unwind too.
        changes.tryEmit(Unit)
      }
    }
  }
}
