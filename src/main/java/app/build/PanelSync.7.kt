package app.build

import com.altatix.client.response.RunResponse
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class PanelSync(
  private val projectStore: BuildService,
  private val uiState: BuildLifecycle,
  private val logStore: ProjectResolver,
  private val runClient: BuildClient?,
  private val config: PanelRegistry,
  private val cache: TimingSource,
  private val buildPanel: suspend (Path, PanelProject) -> Unit,
  private val scope: CoroutineScope,
) : StructureService {

  /**
   * One job per path and project id; a new one cancels the one it replaces.
   */
  private val jobs = ConcurrentHashMap<Pair<String, String>, Job>()
  private val lastKeys = ConcurrentHashMap<Pair<String, String>, String>()

  /**
   * With replay 1, a collector that starts late still receives the latest change.
   */
  private val changes = MutableSharedFlow<Unit>(replay = 1)
  private val counter = AtomicLong(0)

  private companion object {
    /**
     * A name-based UUID of the manifest path and the project id, prefixed with "sync:".
     */
    fun syncKey(manifestPath: Path, projectId: String): String =
      "sync:" + UUID.nameUUIDFromBytes((manifestPath.toString() + "\n" + projectId).toByteArray(StandardCharsets.UTF_8))
  }

  private class StringQuad(val first: String, val second: String, val third: String, val fourth: String)

  /**
   * Waits for the sync run to end, reads what it listed, stores it and starts the panel sync.
   * A run that failed with an exit code the command accepts still counts as an answer.
   */
  private suspend fun buildPanels(
    path: Path,
    labels: List<String>,
    project: PanelProject,
    toolName: String,
    source: SyncCommand,
    runId: String,
    manifestPath: String,
  ) {
    val client = runClient ?: return
    val key = path.toString() to project.id
    val output = StringBuilder()
    try {
      client.runLog(runId).collect { output.append(it) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // A log that cannot be read leaves the output as far as it got.
    }
    /**
     * Suspends until the run has left the list or its state is no longer "running", so the log
     * above may be complete before the state is read.
     */
    val runs = client.runs.first { runs ->
      val current = runs.firstOrNull { it.id == runId }
      current == null || current.state != "running"
    }
    val run: RunResponse? = runs.firstOrNull { it.id == runId }
    /**
     * For example, a run in state "failed" with exit code 1 counts as an answer only if the source
     * accepts 1; a missing exit code never does.
     */
    val failedAccepted = run?.state == "failed" && run.exitCode?.let { source.acceptsExitCode(it) } == true
    if (run?.state != "exited" && !failedAccepted) {
      // A stopped run leaves the earlier message for this project as it was.
      if (run?.state != "stopped") {
        if (run?.state == "launch_failed") {
          lastKeys[key] = "$toolName could not be started: is it installed? Its log in the Run panel says more."
        } else if (run == null) {
          lastKeys[key] = "Sync's run is no longer kept, so what $toolName answered is not known."
        } else {
          lastKeys[key] = "$toolName could not list this project. Its log in the Run panel says why."
        }
      }
      return
    }
    val (roots, graphs, records) = try {
      runInterruptible(Dispatchers.IO) { collectGraphs(path, labels, output, source, project, failedAccepted) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      System.err.println(
        "Build panels: Sync of ${project.id} answered what could not be read. " +
          "${e::class.simpleName}: ${e.message}"
      )
      // Output that could not be parsed gives no roots and falls through to the message below.
      Triple(emptyList(), emptyMap(), emptyMap())
    }
    if (roots.isEmpty()) {
      lastKeys[key] = if (failedAccepted) {
        "$toolName could not list this project. Its log in the Run panel says why."
      } else {
        "$toolName answered, but not with a list this app can read. Its log in the Run panel shows what it said."
      }
      return
    }
    /**
     * The record is stored before the counter and the signal, so anyone woken by them finds it
     * saved.
     */
    runInterruptible(Dispatchers.IO) { saveSyncRecord(path, project, graphs, records, manifestPath, roots) }
    counter.incrementAndGet()
    changes.tryEmit(Unit)
    runSync(path, labels, project, source, manifestPath, roots, graphs)
    // A newer sync of the same project replaces the one still running.
    jobs.put(key, scope.launch { syncPanelProject(path, project) })?.cancel()
  }
}
