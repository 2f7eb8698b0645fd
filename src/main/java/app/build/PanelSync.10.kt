package app.build

import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.StructureProjectResponse
import com.altatix.client.response.StructureResponse
import com.altatix.client.response.StructureServerResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Implements [StructureService] on top of the language host's servers.
 */
class PanelSync(
  private val projectStore: BuildService,
  private val uiState: BuildLifecycle,
) : StructureService {
  private val dirScanner = PathResolver(projectStore)
  private val cacheStore = createSyncStore()
  private val config = PanelRegistry()
  private val cache = createTimingSource()
  private val scope = CoroutineScope(SupervisorJob())
  private val treeStore = PanelStore<PanelTree>()
  private val panelStatusStore = PanelStore<PanelStatus>()
  private val currentProject = AtomicReference<Pair<String, Map<String, PanelProject>>?>(null)

  /** Four strings that describe one project entry. */
  private class Quad(
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
  )

  override suspend fun structureFor(
    path: Path,
    roots: List<String>,
    languageId: String,
    checkoutId: String?,
  ): StructureResponse {
    val adapter = uiState.adapters().firstOrNull { it.languageId() == languageId }
      ?: throw ToolException(404, "No language server is known for $languageId.")
    try {
      // The server is started before any structure is loaded. A LanguageException is rethrown as a
      // ToolException with the same status code.
      uiState.start(adapter)
    } catch (error: LanguageException) {
      throw ToolException(error.statusCode, error.message)
    }
    // A null checkoutId loads the whole structure. Otherwise only that checkout is loaded.
    return if (checkoutId == null) loadStructure(path, roots) else structureForLanguage(path, roots, checkoutId)
  }

  fun close() {
    // Once the scope is cancelled it cannot run new work, so this instance is unusable after
    // close.
    scope.cancel()
    treeStore.clear()
    panelStatusStore.clear()
    currentProject.set(null)
    cacheStore.close()
    cache.close()
  }

  private fun buildProjectResponse(
    path: Path,
    roots: List<String>,
    checkoutId: String,
    languageId: String,
    languageName: String,
    serverName: String,
    serverSource: String,
    checkoutDir: String,
    checkoutPath: String,
    unit: BuildUnitResponse,
  ): StructureProjectResponse {
    val servers = languageServersFor(languageId, checkoutDir, roots)
    // Each server's workspace comes from its own pathFor, given the project path and the checkout
    // path resolved under it.
    val serverResponses = servers.map { serverResponse(it, it.pathResolver()(path, path.resolve(checkoutPath))) }
    // With an empty checkoutDir the prefix is "" and every visible root is counted. Otherwise
    // "app/" excludes "app2/...".
    val prefix = if (checkoutDir.isEmpty()) "" else "$checkoutDir/"
    val fileCount = roots.count { it.startsWith(prefix) && BazelBuildFiles.isVisiblePath(it) }
    return StructureProjectResponse(
      id = checkoutId,
      language = languageId,
      languageName = languageName,
      serverName = serverName,
      serverSource = serverSource,
      checkoutDir = checkoutDir,
      checkoutPath = checkoutPath,
      unit = unit,
      servers = serverResponses,
      fileCount = fileCount,
    )
  }

  /** Resolve the language servers for one checkout's build tool. */
  private fun languageServersFor(
    languageId: String,
    checkoutDir: String,
    roots: List<String>,
  ): List<LanguageAdapter> {
    // The trailing slash keeps checkout "app" from matching "app2/x". An empty checkoutDir puts
    // every root in scope.
    val scope = if (checkoutDir.isEmpty()) roots else roots.filter { it.startsWith("$checkoutDir/") }

    /** Keep only the ids whose server finds one of [files] (`.class` excluded). */
    fun filterServerFiles(ids: List<String>, files: List<String> = scope): List<String> = ids.filter { id ->
      val adapter = uiState.adapterById(id)
      // An id counts only if its adapter exists and finds at least one file in scope that does not
      // end in ".class".
      adapter != null && files.any { file -> adapter.languageIdFor(file) != null && !file.endsWith(".class") }
    }

    // An unknown build tool maps to no ids, so the project gets no servers.
    val ids = when (languageId) {
      "luarocks" -> listOf("lua")
      "dotnet" -> listOf("csharp")
      "gradle", "maven" -> filterServerFiles(listOf("kotlin", "java"))
      "python" -> listOf("python")
      "composer" -> listOf("php")
      "typescript" -> listOf("typescript")
      "r" -> listOf("r")
      "go" -> listOf("go")
      "sbt", "mill" -> listOf("scala")
      "make", "buck2", "cmake", "meson", "ninja", "xmake", "autotools" -> listOf("cpp")
      "bazel" -> filterServerFiles(bazelLanguages, scope.filter { BazelBuildFiles.isVisiblePath(it) })
      "cargo" -> listOf("rust")
      "julia" -> listOf("julia")
      "swift", "xcode" -> listOf("swift")
      "bundler" -> listOf("ruby")
      "node" -> listOf("typescript")
      else -> emptyList()
    }
    // Ids with no registered adapter are dropped silently, so the result can be shorter than ids.
    return ids.mapNotNull { uiState.adapterById(it) }
  }

  /** Map a server's runtime state to the panel response. */
  private fun serverResponse(adapter: LanguageAdapter, workspace: Path): StructureServerResponse {
    val base = serverStateResponse(adapter, workspace)
    val memory = uiState.memoryFor(adapter.languageId(), workspace)
    val sync = uiState.timingFor(adapter.languageId(), workspace)
    // A missing timing leaves syncMillis null.
    return base.copy(memoryMb = memory, syncMillis = sync?.millis)
  }

  private fun serverStateResponse(adapter: LanguageAdapter, workspace: Path): StructureServerResponse {
    return when (val state = uiState.serverState(adapter, workspace)) {
      is ServerState.Ready -> {
        val report = state.session.client.readiness.value
        // A busy server reports "working", with a default task text. When it is idle, the
        // readiness problem takes precedence over problemFor.
        if (report.busy) {
          StructureServerResponse(
            adapter.languageId(), "working", report.task ?: "Loading the project",
            report.problem, false, null, null,
          )
        } else {
          StructureServerResponse(
            adapter.languageId(), "ready", null,
            report.problem ?: uiState.problemFor(adapter, workspace), false, null, null,
          )
        }
      }
      ServerState.Starting -> StructureServerResponse(adapter.languageId(), "starting", null, null, false, null, null)
      is ServerState.Stopped -> StructureServerResponse(adapter.languageId(), "unavailable", null, state.reason, state.retryable, null, null)
      is ServerState.Downloading -> StructureServerResponse(adapter.languageId(), "installing", formatMemory(state.bytesDone, state.bytesTotal), null, false, null, null)
      is ServerState.Held -> StructureServerResponse(adapter.languageId(), "held", null, state.reason, false, null, null)
      ServerState.Inactive -> StructureServerResponse(adapter.languageId(), "stopped", null, null, false, null, null)
    }
  }

  /**
   * Integer division by 1_000_000 gives whole decimal megabytes, so 2_500_000 of 10_000_000 reads
   * "2 of 10 MB". A null or zero total prints only the bytes done, never "of 0 MB".
   */
  private fun formatMemory(bytes: Long, total: Long?): String {
    return if (total != null && total > 0) {
      "${bytes / 1_000_000} of ${total / 1_000_000} MB"
    } else {
      "${bytes / 1_000_000} MB"
    }
  }

  private companion object {
    private lateinit var bazelLanguages: List<String>

    /** Name-based key for one server in one workspace. */
    private fun syncKey(root: Path, serverKey: String): String =
      "sync:${UUID.nameUUIDFromBytes("$root\n$serverKey".toByteArray(Charsets.UTF_8))}"
  }
}
