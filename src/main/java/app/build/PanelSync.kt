/*
 * Serves a build-panel view of a folder: it finds projects from build units, manifest files, Xcode
 * candidates and Bazel marker files, adds language-server state and the last stored sync, and
 * answers structure, tree and dependency queries from caches keyed by a state hash. Syncs run on
 * an external Run engine: startPanelRun starts a run, then a background coroutine waits for it in
 * buildPanels, parses its log, stores graphs and records, may start a second run in
 * syncPanelGraph, and finally launches the buildPanel hook. Maps keyed by (path string, project
 * id) hold the active run id, the last sync message and the follow-up job, and state changes are
 * signalled through changes().
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.DependencyTreeResponse
import com.altatix.client.response.ResolvedLibraryResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.ServerSyncHistoryResponse
import com.altatix.client.response.ServerSyncResponse
import com.altatix.client.response.StructureProjectResponse
import com.altatix.client.response.StructureRepositoryResponse
import com.altatix.client.response.StructureResponse
import com.altatix.client.response.StructureServerResponse
import com.altatix.client.response.StructureTreeResponse
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import com.altatix.runner.toolchain.XcodeGenToolchain
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Implements [StructureService] on top of the language host's servers.
 */
internal class PanelSync(
    private val buildService: BuildService,
    private val languageHost: BuildLifecycle,
    private val projectResolver: ProjectResolver,
    private val dirScanner: DirScanner = DirScanner(),
    /** The Run engine client, or null when none is configured: then no panel run is started. */
    private val runClient: BuildClient? = null,
    private val syncStore: SyncStore = InMemorySyncStore(),
    /** Looks up the sync source for a project kind. */
    private val panelRegistry: PanelRegistry = PanelRegistry.create(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val timingSource: TimingSource = ServerSyncTimingStore(),
    private val buildPanel: suspend (Path, PanelProject) -> Unit = { _, _ -> },
) : StructureService {
    // Background work runs here: server opens, sync waits and follow-up panel builds. The
    // SupervisorJob keeps one failed child from cancelling the others, and close cancels the whole
    // scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Run id per (module path, project id).
    private val runIds = ConcurrentHashMap<Pair<String, String>, String>()
    // Holds the follow-up buildPanel job per (path string, project id). Putting a new job returns
    // the previous one, which buildPanels then cancels.
    private val jobs = ConcurrentHashMap<Pair<String, String>, Job>()
    // Holds the last user-facing sync problem per (path string, project id). withSyncState shows
    // it as lastKey until a later successful run start removes it.
    private val syncMessages = ConcurrentHashMap<Pair<String, String>, String>()
    // Caches built trees per path string and project id, with a state hash as the load key. The
    // name also labels the cache in bindListeners.
    private val treeStore = CacheHolder<PanelTree>("Build panels \u00b7 trees")
    private val panelStatusStore = CacheHolder<PanelStatus>("Build panels \u00b7 status")
    // Holds the path string and the projects last found there by loadStructure. structureTree and
    // dependencyTree reuse the map only when the path string matches; otherwise they rescan.
    private val currentProject = AtomicReference<Pair<String, Map<String, PanelProject>>?>(null)
    // Local signal that is merged into changes(). With a one-slot buffer, tryEmit never suspends;
    // a signal is dropped when the slot is already full, and the signal already waiting in the
    // slot still asks for a reload.
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Counts stored sync results. It goes up once after the first run's data is saved and once
    // more after a merged second run is saved; counterValue reads it.
    private val counter = AtomicLong()

    private companion object SyncKeys {
        private val buildTools = listOf(
            StringQuad("maven", "Maven", "maven", "pom.xml"),
            StringQuad("node", "Node", "node", "package.json"),
            StringQuad("swift", "Swift package", "swift", "Package.swift"),
        )

        // Lists the language server ids offered to Bazel projects; languageServersFor keeps only
        // those whose server recognises a visible file.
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

        // Bazel uses the very same list, so a change to languageIds changes which servers Bazel
        // projects can get.
        private val bazelLanguages = languageIds

        // Maps manifest file names to tools for selectToolDirs. The first entry whose manifest
        // equals a file's name wins, and Gradle is listed twice so that both build script names
        // match.
        private val TOOLS = listOf(
            Tool("node", "npm", "npm", "package.json"),
            Tool("typescript", "TypeScript", "nx", "tsconfig.json"),
            Tool("maven", "Maven", "maven", "pom.xml"),
            Tool("gradle", "Gradle", "gradle", "build.gradle"),
            Tool("gradle", "Gradle", "gradle", "build.gradle.kts"),
            Tool("swift", "Swift", "swift", "Package.swift"),
        )

        /** Stable name-based UUID key for a workspace path and target. */
        fun syncKey(workspaceId: Path, targetKey: String): String {
            // nameUUIDFromBytes gives the same UUID for the same bytes, so one workspace path and
            // target key always produce the same sync key. The hashed text is the path, a newline,
            // then the target, for example a path, a newline and node:app.
            val sum = UUID.nameUUIDFromBytes("$workspaceId\n$targetKey".toByteArray(StandardCharsets.UTF_8))
            // The key is sync: followed by the UUID text. syncPanelGraph appends :more to it for
            // its second run.
            return "sync:$sum"
        }
    }

    /** Merges lifecycle updates, project store updates after the first one, and local sync events. */
    override fun changes(): Flow<Unit> = merge(
        languageHost.updates(),
        buildService.statusFlow().drop(1).map {},
        changes,
    )

    private class StringQuad(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String,
    )

/*
 * Loads the panel structure: reads projects and run configurations, updates
 * the tree, status and current-project stores, and builds the structure response.
 */

  override suspend fun structure(path: Path, roots: List<String>): StructureResponse = loadStructure(path, roots)

  // Each call rescans the folder. structureAt, refreshStructure and structureFor call it again
  // after changing server or run state, so they return fresh data.
  private suspend fun loadStructure(path: Path, roots: List<String>): StructureResponse {
    languageHost.begin()
    val structures = loadStructureProjects(path, roots)
    val runConfigs = readRunConfigurations(path)
    val pathKey = path.toString()
    // Both caches receive this path's current project ids before any lookup below.
    treeStore.retain(pathKey, structures.map { it.id }.toSet())
    panelStatusStore.retain(pathKey, structures.map { it.id }.toSet())
    // Recorded before statuses are computed, so tree and dependency queries for this path can skip
    // a rescan.
    currentProject.set(
      pathKey to
        structures.associate { project ->
          project.id to PanelProject(project.id, project.kind, project.name, project.dir, project.manifest)
        },
    )
    // Reads the repository dirs, a file view of the folder and a copy of the stored sync records
    // once, on an IO thread. All projects below share them.
    val (keys, files, records) =
      runInterruptible(Dispatchers.IO) { syncTriple(path, roots, pathKey) }
    val projectsWithStatus =
      structures.map { project ->
        val projectKey = pathKey to project.id
        val projectResource = PanelProject(project.id, project.kind, project.name, project.dir, project.manifest)
        val record = records[project.id]
        // The state hash combines the project, the files, the run configurations and the last
        // record. It is the key passed to panelStatusStore.load, and the lambda supplies the
        // status for that key.
        val syncKey = runInterruptible(Dispatchers.IO) { fingerprint(projectResource, files, runConfigs, record) }
        val status =
          panelStatusStore.load(pathKey, project.id, syncKey) {
            runInterruptible(Dispatchers.IO) { panelRegistry.statusOf(projectResource, files, record) }
          }
        // Adds the repository, the Gradle build files, the hash, the sync time, the status fields,
        // and the active run id and message read from the shared maps.
        runInterruptible(Dispatchers.IO) { withSyncState(project, path, roots, syncKey, record, status, projectKey) }
      }
    // Projects keep the order in which loadStructureProjects produced them.
    return runInterruptible(Dispatchers.IO) { structureResponse(pathKey, projectsWithStatus, keys, path) }
  }


    // Returns one project's panel tree and reuses the tree cache under the current state hash. A
    // project id that is neither in the cached map nor in a fresh scan gives 404.
    override suspend fun structureTree(
        path: Path,
        roots: List<String>,
        projectId: String,
    ): StructureTreeResponse {
        languageHost.begin()
        val key = path.toString()
        // Cached projects apply only when they were recorded for this same path.
        val project = currentProject.get()?.takeIf { it.first == key }?.second?.get(projectId)
            ?: loadStructureProjects(path, roots).firstOrNull { it.id == projectId }
                ?.let { PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) }
            ?: throw ToolException(404, "That project is no longer in the folder.")
        // Run configurations are part of the state hash, so a changed runner list gives a
        // different tree cache key.
        val runConfigs = readRunConfigurations(path)
        val (files, record) = runInterruptible(Dispatchers.IO) { workspaceWithRecord(path, roots, key, projectId) }
        // Uses the same hash function as loadStructure, so the returned syncId equals the
        // project's fingerprint in the structure response when nothing changed in between.
        val syncId = runInterruptible(Dispatchers.IO) {
            fingerprint(project, files, runConfigs, record)
        }
        val tree = treeStore.load(key, projectId, syncId) {
            runInterruptible(Dispatchers.IO) {
                panelRegistry.buildTree(project, files, runConfigs, record)
            }
        }
        // The response carries the hash used as the cache key next to the tree nodes.
        return StructureTreeResponse(projectId, syncId, tree.nodes)
    }

    // Returns the dependency tree of one module of a project. The project is found from the cached
    // map or a rescan, as in structureTree.
    override suspend fun dependencyTree(
        path: Path,
        roots: List<String>,
        projectId: String,
        languageId: String,
    ): DependencyTreeResponse {
        val key = path.toString()
        // Cached projects apply only when they were recorded for this same path.
        val project = currentProject.get()?.takeIf { it.first == key }?.second?.get(projectId)
            ?: loadStructureProjects(path, roots).firstOrNull { it.id == projectId }
                ?.let { PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) }
            ?: throw ToolException(404, "That project is no longer in the folder.")
        // The graph is loaded from the sync store and rendered on an IO thread; no cache is used
        // here.
        return runInterruptible(Dispatchers.IO) {
            buildDependencyTree(project, path, roots, languageId, key, projectId)
        }
    }

    // Registers each cache under its name, with a report function and a clear function.
    fun bindListeners(registry: ReportRegistry) {
        registry.add(treeStore.name, treeStore::report, treeStore::clear)
        registry.add(panelStatusStore.name, panelStatusStore::report, panelStatusStore::clear)
    }

// Loads the structure projects for a build path: it groups build units by tool, adds the
// directories found by the tool selection, the Xcode candidates and the Bazel build files,
// and returns them together.

    private class Tool(
        val tool: String, val label: String, val icon: String, val manifest: String,
    )

    /** Collects the projects of the build units, the tool manifests, the Xcode projects and the Bazel build files. */
    private suspend fun loadStructureProjects(path: Path, entries: List<String>): List<StructureProjectResponse> {
        /**
         * Build units come from the build service. Units of Maven, Swift, Xcode and Bazel are not
         * shown on their own; they are attached to file-based projects of the same tool and
         * directory.
         */
        val buildSystems = buildService.getStatus(path, entries).units
        val buildSystemMap = buildSystems
            .filter { it.tool in listOf("maven", "swift", "xcode", "bazel") }
            .associateBy { Pair(it.tool, it.dir) }
        /**
         * Units of all other tools become projects directly and keep the unit's own id, label,
         * icon, name, dir and manifest.
         */
        val buildSystemProjects = buildSystems
            .filter { it.tool !in listOf("maven", "swift", "xcode", "bazel") }
            .map { buildProjectResponse(path, entries, it.id, it.tool, it.label, it.icon, it.name, it.dir, it.manifest, it) }

        /**
         * A package.json is skipped where a TypeScript unit already covers the same directory, and
         * another manifest where a unit of its own kind does.
         */
        val existing = buildSystemProjects.map { Pair(it.kind, it.dir) }.toSet()

        /**
         * Here dir is the manifest path and parent is its directory. For example,
         * web/app/package.json gives id node:web/app and name app, while a root package.json gives
         * node:. and is named after the folder.
         */
        val toolProjects = selectToolDirs(entries, existing)
            .map { (tool, dir) ->
                val parent = dir.substringBeforeLast('/', "")
                val id = "${tool.tool}:${parent.ifEmpty { "." }}"
                val defaultName = parent.substringAfterLast('/').ifEmpty { path.fileName?.toString() ?: "" }
                // When the build service reported a unit for the same tool and directory, that
                // unit is attached as the project's build info.
                val buildSystem = buildSystemMap[Pair(tool.tool, parent)]
                buildProjectResponse(path, entries, id, tool.tool, tool.label, tool.icon, defaultName, parent, dir, buildSystem)
            }

        /**
         * pin is the candidate file, and resolveXcodeProject turns it into the id. For example,
         * ios/App.xcodeproj/project.pbxproj gives xcode:ios/App.xcodeproj.
         */
        val xcodeProjects = listProjectCandidates(path, entries).map { (pin, dir, name) ->
            val id = "xcode:${resolveXcodeProject(pin)}"
            val buildSystem = buildSystemMap[Pair("xcode", dir)]
            buildProjectResponse(path, entries, id, "xcode", "Xcode", "xcode", name, dir, pin, buildSystem)
        }

        /**
         * Takes one marker file per directory, at most 300. A marker at the root gives id bazel:.
         * and the folder's name.
         */
        val bazelProjects = BazelBuildFiles.pickMarkerPerDir(entries)
            .take(300)
            .map { file ->
                val dir = ProjectFiles.parentDir(file)
                val id = "bazel:${dir.ifEmpty { "." }}"
                val defaultName = dir.substringAfterLast('/').ifEmpty { path.fileName?.toString() ?: "" }
                val buildSystem = buildSystemMap[Pair("bazel", dir)]
                buildProjectResponse(path, entries, id, "bazel", "Bazel", "bazel", defaultName, dir, file, buildSystem)
            }

        /**
         * Order of the result: direct units, then manifest projects, then Xcode projects, then
         * Bazel projects.
         */
        return buildSystemProjects + toolProjects + xcodeProjects + bazelProjects
    }

    // Returns (tool, manifest path) pairs to show as projects, at most 300, shallowest first and
    // then by path.
    private fun selectToolDirs(entries: List<String>, existing: Set<Pair<String, String>>): List<Pair<Tool, String>> {
        // Excluded paths are dropped, and a file matches a tool only by its exact file name.
        val manifests = entries
            .filterNot { PathFilter.isExcluded(it) }
            .mapNotNull { e -> TOOLS.firstOrNull { it.manifest == e.substringAfterLast('/') }?.let { it to e } }

        // Collects the directories that hold a pom.xml; they are used to hide nested Maven
        // modules.
        val mavenDirs = manifests
            .filter { (t, _) -> t.tool == "maven" }
            .map { (_, m) -> m.substringBeforeLast('/', "") }
            .toSet()

        return manifests
            .filter { (tool, manifest) ->
                val dir = manifest.substringBeforeLast('/', "")
                // A pom is kept only when no ancestor dir holds one. With a/pom.xml and
                // a/b/pom.xml, a/b has the ancestors a and the root; a is a Maven dir, so only
                // a/pom.xml stays. A package.json is dropped where a TypeScript unit has the same
                // dir.
                when (tool.tool) {
                    "maven" -> ancestorDirs(dir).none { it in mavenDirs }
                    "node" -> Pair("typescript", dir) !in existing
                    else -> Pair(tool.tool, dir) !in existing
                }
            }
            .sortedWith(compareBy({ it.second.count { c -> c == '/' } }, { it.second }))
            .take(300)
    }

    // Lists every proper ancestor of a slash-separated path, nearest first, ending with the root
    // as the empty string. For example, a/b/c gives a/b, then a, then the empty string.
    private fun ancestorDirs(dir: String): List<String> =
        if (dir.isEmpty()) {
            // The root itself has no ancestors.
            emptyList()
        } else {
            // Each step goes one directory up; the root ("") is the last one.
            generateSequence(dir.substringBeforeLast('/', "")) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toList()
        }

/**
 * The build panel's reads of the folder: lists Xcode project candidates and reads the runners.
 */


    private fun listProjectCandidates(path: Path, fileList: List<String>): List<Triple<String, String, String>> {
        // Excluded files and anything inside a .xcworkspace folder, at any depth, are left out of
        // all three candidate kinds.
        val eligible = fileList.filter { rel ->
            !PathFilter.isExcluded(rel) &&
                rel.split('/').dropLast(1).none { it.endsWith(".xcworkspace") }
        }
        // A project.pbxproj directly inside a .xcodeproj that is not nested in another .xcodeproj
        // becomes (file, dir holding the .xcodeproj, name without the suffix). For example,
        // ios/App.xcodeproj/project.pbxproj gives (that path, ios, App).
        val xcodeprojs = eligible
            .filter { rel ->
                rel.endsWith(".xcodeproj/project.pbxproj") &&
                    rel.split('/').dropLast(2).none { it.endsWith(".xcodeproj") }
            }
            .map { rel ->
                Triple(rel, ProjectFiles.parentDir(ProjectFiles.parentDir(rel)), ProjectFiles.parentDir(rel).substringAfterLast('/').removeSuffix(".xcodeproj"))
            }
        // These are the dirs that already hold a .xcodeproj; Tuist and XcodeGen manifests in them
        // are skipped.
        val xcodeprojNormalizedSet = xcodeprojs.map { it.second }.toSet()
        // For Tuist manifests, a leading slash is added so that a path starting with Tuist/ is
        // caught by the same contains test as a deeper one. A manifest at the root is named App.
        val tuist = eligible
            .filter { rel ->
                rel.substringAfterLast('/') == "Project.swift" &&
                    ProjectFiles.parentDir(rel) !in xcodeprojNormalizedSet &&
                    !"/$rel".contains("Tuist/")
            }
            .map { rel ->
                Triple(rel, ProjectFiles.parentDir(rel), ProjectFiles.parentDir(rel).substringAfterLast('/').ifEmpty { "App" })
            }
        // XcodeGen manifests are read from disk. A file that cannot be read, or has no parsable
        // name, is dropped.
        val files = ProjectFiles(path, fileList)
        val xcodegen = eligible
            .filter { rel ->
                rel.substringAfterLast('/') == "project.yml" &&
                    ProjectFiles.parentDir(rel) !in xcodeprojNormalizedSet
            }
            .mapNotNull { rel ->
                val content = files.readText(rel) ?: return@mapNotNull null
                val name = XcodeGenToolchain.parseName(content) ?: return@mapNotNull null
                Triple(rel, ProjectFiles.parentDir(rel), name)
            }
        // A .pbxproj entry is keyed by its own path, the others by their project folder.
        return (xcodeprojs + tuist + xcodegen)
            .distinctBy { (rel, normalized, _) -> if (rel.endsWith(".pbxproj")) rel else normalized }
            .sortedWith(compareBy(::entryDepth, ::entryPath))
            .take(300)
    }

    // For a .pbxproj pin, the parent is the .xcodeproj folder and becomes the id. For
    // Project.swift or project.yml, the id is the project dir, with . standing for the root.
    private fun resolveXcodeProject(path: String): String {
        val normalized = ProjectFiles.parentDir(path)
        return if (normalized.endsWith(".xcodeproj")) normalized else ProjectFiles.parentDir(path).ifEmpty { "." }
    }

    private suspend fun readRunConfigurations(path: Path): List<RunConfigurationResponse> {
        return try {
            // With no Run engine this gives an empty list.
            runClient?.runConfigurations(path).orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure gives no run configurations, so the structure still loads.
            System.err.println(
                "Build panels: the folder's runners could not be read. ${error::class.simpleName}: ${error.message}",
            )
            emptyList()
        }
    }

  private class Quad(
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
  )

  // Restarts the project's language servers, may start a sync run, and then returns a fresh
  // structure.
  override suspend fun structureAt(
    path: Path,
    roots: List<String>,
    projectId: String,
  ): StructureResponse {
    /**
     * Loaded first to find the project by id and read its current kind, dir and manifest.
     */
    val structure = loadStructure(path, roots)
    val found =
      structure.projects.firstOrNull { it.id == projectId } ?: throw ToolException(404, "That project is no longer in the folder.")
    val servers = languageServersFor(found.kind, found.dir, roots)
    /**
     * Each server of the project is restarted: a running server for the workspace is released and
     * its state forgotten, then a new open is launched in the background, so this call does not
     * wait for it.
     */
    for (adapter in servers) {
      // The adapter turns the folder and the absolute manifest path into the workspace it runs in.
      val workspace = adapter.pathResolver()(path, path.resolve(found.manifest))
      languageHost.runningServer(adapter.languageId(), workspace)?.let { languageHost.release(it) }
      languageHost.forget(workspace)
      scope.launch {
        languageHost.open(adapter, workspace)
      }
    }
    // A run is started only when an engine is configured and the project's kind has a sync source.
    val supplied = panelRegistry.syncFor(found.kind)
    if (runClient != null && supplied != null) {
      val project = PanelProject(found.id, found.kind, found.name, found.dir, found.manifest)
      // startPanelRun returns once the run has been started; waiting for the run happens in the
      // background.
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
    // Without an engine nothing below can run, so the function returns at once.
    val client = runClient ?: return
    val key = path.toString() to project.id
    // Only one recorded run is kept per path and project. A request made while an entry exists is
    // ignored; this includes the follow-up run of syncPanelGraph.
    if (runIds.containsKey(key)) return
    // Returns the source's run request together with the input fingerprint that is later saved as
    // the sync record's fingerprint.
    val (request, graphId) = runInterruptible(Dispatchers.IO) { describeWorkspace(path, roots, cw, project) }
    // When the source gives no request for this project, nothing starts and no message is left.
    if (request == null) return
    val response =
      try {
        // The run is started under the project's deterministic sync key.
        client.startRun(path, SyncKeys.syncKey(path, project.id), request)
      } catch (e: CancellationException) {
        // Honor structured concurrency.
        throw e
      } catch (exception: Exception) {
        System.err.println(
          "Build panels: Sync of ${project.id} could not start. ${exception::class.simpleName}: ${exception.message}",
        )
        // Record why the sync did not start.
        syncMessages[key] = "Sync could not start: the Run panel may be running all it can. Stop a run and try again."
        // Signals a reload so the new message appears in the next structure.
        changes.tryEmit(Unit)
        return
      }
    // While this entry exists, withSyncState shows the run id in the project response.
    runIds[key] = response.id
    // A successful start removes any message left by an earlier failed start or sync.
    syncMessages.remove(key)
    changes.tryEmit(Unit)
    // Run the sync in the background; the project's run entry is cleared when it ends.
    scope.launch {
      // The finally block runs on normal return, on a thrown failure and on cancellation of the
      // scope, so the run entry does not outlive the body.
      try {
        buildPanels(path, roots, project, label, cw, response.id, graphId)
      } finally {
        // Whatever the body did, release the project so a later sync can start it again.
        runIds.remove(key)
        // Emitted on the unwind too.
        changes.tryEmit(Unit)
      }
    }
  }

  /**
   * Waits for the sync run to end, reads what it listed, stores it and starts the panel sync.
   * A run that failed with an exit code the command accepts still counts as an answer.
   */
  private suspend fun buildPanels(
    path: Path,
    labels: List<String>,
    project: PanelProject,
    toolName: String,
    source: ProjectSyncSource,
    runId: String,
    manifestPath: String,
  ) {
    // The caller's file list arrives here as labels. The local roots declared further down holds
    // the parsed panel nodes.
    val client = runClient ?: return
    val key = path.toString() to project.id
    val output = StringBuilder()
    try {
      // collect returns only when the log flow ends, so the whole output is gathered before the
      // run's state is checked.
      client.runLog(runId).collect { output.append(it) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // A log that cannot be read leaves the output as far as it got.
    }
    // Suspends until the run has left the engine's list or is no longer running, then takes that
    // list.
    val runs = client.runs.first { runs ->
      val current = runs.firstOrNull { it.id == runId }
      current == null || current.state != "running"
    }
    val run: RunResponse? = runs.firstOrNull { it.id == runId }
    // A failed run counts when the source accepts its exit code. For example, state failed with
    // exit code 1 counts when isSupported(1) is true; a missing exit code does not count.
    val failedAccepted = run?.state == "failed" && run.exitCode?.let { source.isSupported(it) } == true
    // Anything other than a clean exit or an accepted failure ends here. A stopped run leaves no
    // message; each other state sets its own message.
    if (run?.state != "exited" && !failedAccepted) {
      if (run?.state != "stopped") {
        if (run?.state == "launch_failed") {
          syncMessages[key] = "$toolName could not be started: is it installed? Its log in the Run panel says more."
        } else if (run == null) {
          syncMessages[key] = "Sync's run is no longer kept, so what $toolName answered is not known."
        } else {
          syncMessages[key] = "$toolName could not list this project. Its log in the Run panel says why."
        }
      }
      return
    }
    val (roots, graphs, records) = try {
      // failedAccepted is passed on as the detailed flag for exportSyncData.
      runInterruptible(Dispatchers.IO) { parsePanels(path, labels, output, source, project, failedAccepted) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      System.err.println(
        "Build panels: Sync of ${project.id} answered what could not be read. " +
          "${e::class.simpleName}: ${e.message}"
      )
      // Output that cannot be read is treated like an empty answer and leads to the message below.
      Triple(emptyList(), emptyMap(), emptyMap())
    }
    // With no nodes nothing is saved, and the message differs for accepted failures and clean
    // exits.
    if (roots.isEmpty()) {
      syncMessages[key] = if (failedAccepted) {
        "$toolName could not list this project. Its log in the Run panel says why."
      } else {
        "$toolName answered, but not with a list this app can read. Its log in the Run panel shows what it said."
      }
      return
    }
    // Graphs, hashes and a record stamped with the current clock time are written before the
    // counter goes up and the signal fires, so readers woken by the signal find the stored data.
    runInterruptible(Dispatchers.IO) { savePanelSync(path, project, graphs, records, manifestPath, roots) }
    counter.incrementAndGet()
    changes.tryEmit(Unit)
    // The second run is awaited inside this coroutine, so the follow-up job below starts only
    // after it returns.
    syncPanelGraph(path, labels, project, source, manifestPath, roots, graphs)
    // A newer sync of the same project replaces the one still running.
    jobs.put(key, scope.launch { buildPanelsSafely(path, project) })?.cancel()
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
        /**
         * Without an engine, or without a default run request, nothing more happens and the first
         * result stays as saved.
         */
        val client = runClient ?: return
        val key = modulePath.toString() to project.id
        val response = try {
            val request = runInterruptible(Dispatchers.IO) {
                runRequest(source, project, modulePath, roots)
            } ?: return
            // The sync key plus a suffix for the second run.
            val key2 = "${syncKey(modulePath, project.id)}:more"
            // The second run uses the sync key with :more appended, which keeps it apart from the
            // first run's key.
            client.startRun(modulePath, key2, request)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            System.err.println(
                "Build panels: Sync of ${project.id} could not ask its second question. " +
                    "${error::class.simpleName}: ${error.message}"
            )
            return
        }
        /**
         * Overwrites the first run's id, so the response shows the second run. startPanelRun's
         * finally block removes the entry once buildPanels returns.
         */
        runIds[key] = response.id
        changes.tryEmit(Unit)
        val derivation = StringBuilder()
        try {
            // The full log is collected before the state is checked, as in buildPanels.
            client.runLog(response.id).collect { derivation.append(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Log collection failures are ignored; the run's state decides.
        }
        /**
         * Suspends until the run has left the list or its state is no longer "running", so a run
         * that fails or is stopped ends the wait too.
         */
        val settled = client.runs
            .first { runs -> runs.none { it.id == response.id && it.state == "running" } }
            .firstOrNull { it.id == response.id }
        /**
         * Only a clean exit is read. Unlike the first run, a failed run is not accepted here, and
         * no message is recorded.
         */
        if (settled?.state != "exited") return
        val (syncedPanels, resolved) = try {
            runInterruptible(Dispatchers.IO) {
                parseGraphs(source, project, modulePath, roots, derivation)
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
         * An empty answer leaves the first result untouched.
         */
        if (syncedPanels.isEmpty() && resolved.isEmpty()) return
        // Replace panels by id with the synced ones and append the synced panels not yet present.
        val byId = syncedPanels.associateBy { it.id }
        /**
         * Merge example: panels a and b plus synced b2 (with id b) and c give a, b2, c. Original
         * order is kept and newcomers are appended.
         */
        val withAnswers = panels.map { byId[it.id] ?: it }
        val newcomers = syncedPanels.filter { answer -> panels.none { it.id == answer.id } }
        val nodes = withAnswers + newcomers
        /**
         * graphs + resolved lets a resolved graph replace a first-run graph under the same key.
         * The record's fingerprint is the label argument, which buildPanels fills with the input
         * fingerprint.
         */
        runInterruptible(Dispatchers.IO) {
            saveMergedSync(modulePath, project, graphs, resolved, label, nodes)
        }
        /**
         * The counter goes up, but no signal is emitted here; the signal comes from
         * startPanelRun's finally block after buildPanels returns.
         */
        counter.incrementAndGet()
    }

        /** Builds the panels of [project] under [folder]; a failure other than cancellation is logged, not thrown. */
        private suspend fun buildPanelsSafely(folder: Path, project: PanelProject) {
                try {
                        // Runs the buildPanel hook given to the constructor, which does nothing by
                        // default.
                        buildPanel(folder, project)
                } catch (failure: CancellationException) {
                        throw failure
                } catch (failure: Exception) {
                        System.err.println((
                                "Build panels: what follows the Sync of ${project.id} failed. " + "${failure::class.simpleName}: ${failure.message}"
                        ))
                }
        }

        /** The current value of [counter]. */
        val counterValue: Long
                get() = counter.get()

        /** The dependency graphs the sync store holds for [project]. */
        fun dependencyGraphs(project: Path): Map<String, Map<String, DependencyGraph>> =
                syncStore.graphsFor(project.toString())

        /** The resolved libraries below [folder], read on an IO thread. */
        suspend fun listLibraries(folder: Path): List<ResolvedLibraryResponse> =
                runInterruptible(Dispatchers.IO) {
                        // runInterruptible runs the read on the IO dispatcher, so cancelling the
                        // caller interrupts it.
                        resolvedLibraries(folder)
                }

        /** The sync history under [folder], one record per project and language server, grouped by resolved path and adapter id. */
        override suspend fun syncHistory(
                folder: Path,
                globs: List<String>,
        ): List<ServerSyncHistoryResponse> {
                languageHost.begin()
                val projects =
                        loadStructureProjects(folder, globs)

                // Timings are read once for the folder and grouped by their project and adapter
                // id.
                val timings =
                        runInterruptible(Dispatchers.IO) {
                                timingSource.timingsIn(folder)
                        }

                val timingsByServer =
                        timings.groupBy {
                                it.project to it.adapterId
                        }
                // Gives one response per project and language server; a pair with no matching
                // timing gets an empty list.
                return projects.flatMap { project ->
                        languageServersFor(project.kind, project.dir, globs).map { language ->
                                val manifestFile =
                                        folder.resolve(project.manifest)

                                // The lookup key is the resolved workspace path plus the language
                                // id, so a timing is found only when it carries the same path the
                                // server runs in.
                                val path =
                                        language.pathResolver()(folder, manifestFile)

                                ServerSyncHistoryResponse(
                                        project.id,
                                        language.languageId(),
                                        timingsByServer[path to language.languageId()].orEmpty().map {
                                                ServerSyncResponse(
                                                        it.kind,
                                                        it.startedAt,
                                                        it.endedAt,
                                                        it.millis,
                                                        it.task,
                                                        it.outcome,
                                                )
                                        },
                                )
                        }
                }
        }

        /** Refreshes the structure of [folder] for the language server [serverId] of the project [projectId]: with [force] the server is prepared and rebuilt in [scope], else it is shown; returns the structure afterwards. */
        override suspend fun refreshStructure(
                folder: Path,
                globs: List<String>,
                projectId: String,
                serverId: String,
                force: Boolean,
        ): StructureResponse {
                // Does a full structure load; a project id that is no longer present gives 404.
                val project =
                        loadStructure(folder, globs).projects.firstOrNull {
                                it.id == projectId
                        }
                                ?: throw ToolException(404, "That project is no longer in the folder.")

                // The server id must be one of the servers that languageServersFor gives for this
                // project's kind and dir.
                val adapter =
                        languageServersFor(
                                project.kind,
                                project.dir,
                                globs,
                        ).firstOrNull {
                                it.languageId() == serverId
                        }
                                ?: throw ToolException(404, "${project.name} has no $serverId " + "language server.")

                val manifestFile =
                        folder.resolve(project.manifest)
                val manifest =
                        adapter.pathResolver()(folder, manifestFile)
                // With force, the server is prepared and then opened. UNDISPATCHED runs open on
                // this thread until its first suspension, so the open is under way before the
                // structure below is read.
                if (force) {
                        languageHost.prepare(adapter, manifest)
                        scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                languageHost.open(adapter, manifest)
                        }
                } else {
                        // Without force, the server is only shown.
                        languageHost.show(adapter, manifest)
                }
                // Read after the change, so server states reflect it.
                return loadStructure(folder, globs)
        }

  override suspend fun structureFor(
    path: Path,
    roots: List<String>,
    checkoutId: String?,
    languageId: String,
  ): StructureResponse {
    // Any adapter known to the host can be chosen, not only those tied to a project.
    val adapter = languageHost.adapters().firstOrNull { it.languageId() == languageId }
      ?: throw ToolException(404, "No language server is known for $languageId.")
    try {
      // The server is started before any structure is loaded, for the project's workspace as
      // refreshStructure opens it, else for the open folder. A LanguageException is rethrown as a
      // ToolException with the same status code.
      val project = checkoutId?.let { id -> loadStructure(path, roots).projects.firstOrNull { it.id == id } }
      if (project == null) languageHost.start(adapter) else languageHost.open(adapter, adapter.pathResolver()(path, path.resolve(project.manifest)))
    } catch (error: LanguageException) {
      throw ToolException(error.statusCode, error.message)
    }
    // With a checkout id, the structure is loaded again and narrowed to that one project.
    return if (checkoutId == null) loadStructure(path, roots) else structureForLanguage(path, roots, checkoutId)
  }

  // Cancelling the scope also runs the finally blocks of running sync coroutines, which removes
  // their run ids. The caches are cleared, and the sync and timing stores are closed last.
  fun close() {
    scope.cancel()
    treeStore.clear()
    panelStatusStore.clear()
    currentProject.set(null)
    syncStore.close()
    timingSource.close()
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
    unit: BuildUnitResponse?,
  ): StructureProjectResponse {
    // The project kind is passed as languageId, so the servers depend on the tool and on the files
    // under checkoutDir.
    val servers = languageServersFor(languageId, checkoutDir, roots)
    val serverResponses = servers.map { serverResponse(it, it.pathResolver()(path, path.resolve(checkoutPath))) }
    // The trailing slash keeps sibling dirs apart: for dir app, app/x counts but app2/x does not.
    // At the root every visible file counts.
    val prefix = if (checkoutDir.isEmpty()) "" else "$checkoutDir/"
    val fileCount = roots.count { it.startsWith(prefix) && BazelBuildFiles.isVisiblePath(it) }
    return StructureProjectResponse(
      id = checkoutId,
      kind = languageId,
      label = languageName,
      serverName = serverName,
      name = serverSource,
      dir = checkoutDir,
      manifest = checkoutPath,
      build = unit,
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
    // Holds the files under the checkout dir; this local scope shadows the coroutine scope field.
    val scope = if (checkoutDir.isEmpty()) roots else roots.filter { it.startsWith("$checkoutDir/") }

    /** Keep only the ids whose server finds one of [files] (`.class` excluded). */
    fun filterServerFiles(ids: List<String>, files: List<String> = scope): List<String> = ids.filter { id ->
      val adapter = languageHost.adapterById(id)
      // A server qualifies when it recognises any file in scope that is not a .class file.
      adapter != null && files.any { file -> adapter.languageIdFor(file) != null && !file.endsWith(".class") }
    }

    // Maps a tool to server ids. Gradle and Maven offer Kotlin and Java only when matching files
    // exist, Bazel offers each listed language found among visible files, and unknown tools get
    // none.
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
    // Ids with no registered adapter are dropped.
    return ids.mapNotNull { languageHost.adapterById(it) }
  }

  /** Map a server's runtime state to the panel response. */
  private fun serverResponse(adapter: LanguageAdapter, workspace: Path): StructureServerResponse {
    val base = serverStateResponse(adapter, workspace)
    // Memory use and sync time come from the host and are laid over the state-based response.
    val memory = languageHost.memoryFor(adapter.languageId(), workspace)
    val sync = languageHost.timingFor(adapter.languageId(), workspace)
    return base.copy(memoryMb = memory, syncMillis = sync?.millis)
  }

  private fun serverStateResponse(adapter: LanguageAdapter, workspace: Path): StructureServerResponse {
    // This when has no else branch, so each ServerState case needs a branch of its own.
    return when (val state = languageHost.serverState(adapter, workspace)) {
      is ServerState.Ready -> {
        val report = state.session.client.readiness.value
        // A busy server reports working with its task, or "Loading the project" when it names
        // none.
        if (report.busy) {
          StructureServerResponse(
            adapter.languageId(), "working", report.task ?: "Loading the project",
            report.problem, false, null, null,
          )
        } else {
          // A ready server shows its own problem, falling back to the problem the host keeps for
          // this workspace.
          StructureServerResponse(
            adapter.languageId(), "ready", null,
            report.problem ?: languageHost.problemFor(adapter, workspace), false, null, null,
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

  // Integer division by 1_000_000 gives decimal megabytes rounded down. For example, 2_500_000 of
  // 10_000_000 bytes reads "2 of 10 MB"; a null or zero total shows just "2 MB".
  private fun formatMemory(bytes: Long, total: Long?): String {
    return if (total != null && total > 0) {
      "${bytes / 1_000_000} of ${total / 1_000_000} MB"
    } else {
      "${bytes / 1_000_000} MB"
    }
  }

    // Fills the sync fields of a project response. runId and lastKey are read from the shared maps
    // at call time, so a run started in the background appears on the next load.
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
            lastKey = syncMessages[key],
        )

    // The tool parameter receives the path string. Each repository dir gets its path relative to
    // the folder and its current revision, read through a resolver that use closes again.
    private fun structureResponse(
        tool: String,
        projects: List<StructureProjectResponse>,
        dirs: List<String>,
        path: Path,
    ): StructureResponse {
        val repositories =
            dirs.map { dir ->
                val relative = RepoPaths.relativeDir(path, dir)
                StructureRepositoryResponse(
                    dir = dir,
                    path = relative,
                    currentRevision = projectResolver.open(path, dir)?.use { it.currentRevision() },
                )
            }
        return StructureResponse(tool, projects, repositories)
    }

    // Pairs a file view of the folder with one project's stored record, which is null before any
    // sync.
    private fun workspaceWithRecord(
        path: Path,
        projects: List<String>,
        root: String,
        projectId: String,
    ) = ProjectFiles(path, projects) to syncStore.getRecord(root, projectId)

    // loadStructure and structureTree both call this, so the status cache and the tree cache share
    // keys for one state.
    private fun fingerprint(
        project: PanelProject,
        workspace: ProjectFiles,
        files: List<RunConfigurationResponse>,
        record: SyncRecord?,
    ): String = panelRegistry.stateHash(project, workspace, files, record)

    private fun buildDependencyTree(
        project: PanelProject,
        path: Path,
        projects: List<String>,
        moduleId: String,
        root: String,
        projectId: String,
    ): DependencyTreeResponse {
        // A null result from the registry yields a response carrying only the project and module
        // ids, with no nodes or rendered tree.
        val (graph, nodes) =
            panelRegistry.buildPanel(
                project,
                ProjectFiles(path, projects),
                moduleId,
                syncStore.loadGraph(root, projectId, moduleId),
            ) ?: return DependencyTreeResponse(projectId, moduleId)
        return DependencyTreeResponse(projectId, moduleId, nodes, DependencyTrees.render(graph))
    }

    // Sort keys: number of path segments first, then the path itself.
    private fun nodeDepth(pair: Pair<*, String>): Int = pair.second.count { it == '/' }

    private fun nodePath(pair: Pair<*, String>): String = pair.second

    // Parent of a slash-separated path; null once the root has been reached.
    private fun parentDir(path: String): String? =
        if (path.isEmpty()) null else path.substringBeforeLast('/', "")

    // Sort keys for Xcode candidates: first the slash count of the file path, then the path
    // itself.
    private fun entryDepth(triple: Triple<String, *, *>): Int = triple.first.count { it == '/' }

    private fun entryPath(triple: Triple<String, *, *>): String = triple.first

    // Returns the source's run request, which may be null, paired with the registry's input
    // fingerprint for the project and its files.
    private fun describeWorkspace(
        path: Path,
        projects: List<String>,
        source: ProjectSyncSource,
        project: PanelProject,
    ) = ProjectFiles(path, projects).let { workspace ->
        source.createRunConfiguration(project, workspace) to panelRegistry.inputFingerprint(project, workspace, source)
    }

    private fun parsePanels(
        path: Path,
        projects: List<String>,
        builder: StringBuilder,
        source: ProjectSyncSource,
        project: PanelProject,
        detailed: Boolean,
    ) = ProjectFiles(path, projects).let { workspace ->
        val output = builder.toString()
        // The source splits the log text into panel nodes and dependency graphs.
        val (nodes, graphs) = source.getSyncResult(project, workspace, output)
        // Graphs are only resolved when the output produced any nodes.
        Triple(
            nodes,
            graphs,
            if (nodes.isEmpty()) emptyMap() else source.exportSyncData(project, workspace, output, detailed),
        )
    }

    // Writes the graphs, then the hashes, then the record stamped with clock(), all under the path
    // string and project id.
    private fun savePanelSync(
        path: Path,
        project: PanelProject,
        graphs: Map<String, DependencyGraph>,
        resolved: Map<String, String>,
        fingerprint: String,
        files: List<BuildPanelNodeResponse>,
    ) {
        syncStore.saveGraphs(path.toString(), project.id, graphs)
        syncStore.saveHashes(path.toString(), project.id, resolved)
        syncStore.saveRecord(path.toString(), project.id, SyncRecord(clock(), fingerprint, files))
    }

    // Asks the source for the second run's request; null means there is no second run.
    private fun runRequest(
        source: ProjectSyncSource,
        project: PanelProject,
        path: Path,
        projects: List<String>,
    ): RunConfigurationRequest? = source.createDefaultRunRequest(project, ProjectFiles(path, projects))

    // Returns the synced panels and resolved graphs read from the second run's log.
    private fun parseGraphs(
        source: ProjectSyncSource,
        project: PanelProject,
        path: Path,
        projects: List<String>,
        builder: StringBuilder,
    ) = source.getDefaultSyncResult(project, ProjectFiles(path, projects), builder.toString())

    // Unlike savePanelSync, this writes no hashes; the record carries the merged nodes and a new
    // clock() time.
    private fun saveMergedSync(
        path: Path,
        project: PanelProject,
        graphs: Map<String, DependencyGraph>,
        resolved: Map<String, DependencyGraph>,
        fingerprint: String,
        files: List<BuildPanelNodeResponse>,
    ) {
        syncStore.saveGraphs(path.toString(), project.id, graphs + resolved)
        syncStore.saveRecord(path.toString(), project.id, SyncRecord(clock(), fingerprint, files))
    }

    // Versioned libraries from all cached Gradle and Maven graphs of the workspace.
    private fun resolvedLibraries(path: Path): List<ResolvedLibraryResponse> =
        syncStore
            .graphsFor(path.toString())
            .flatMap { (key, graphs) ->
                val tool = key.substringBefore(':')
                // Only graphs whose outer key starts with gradle or maven before the first colon
                // are read; for example, maven:core gives the tool maven.
                if (tool != "gradle" && tool != "maven") {
                    emptyList()
                } else {
                    // Keeps components of kind library that have a version; distinct then drops
                    // repeats across graphs and projects.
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

    /** The folder's repository dirs, its files, and its projects' last syncs without their sections. */
    private fun syncTriple(path: Path, roots: List<String>, pathKey: String): Triple<List<String>, ProjectFiles, Map<String, SyncRecord>> =
        Triple(dirScanner.repositories(path, roots), ProjectFiles(path, roots), syncStore.copyRecords(pathKey))

    /** The folder's structure with only the project [checkoutId]. */
    private suspend fun structureForLanguage(path: Path, roots: List<String>, checkoutId: String): StructureResponse =
        loadStructure(path, roots).let { structure -> structure.copy(projects = structure.projects.filter { it.id == checkoutId }) }

    private class ProjectRef(
        val root: String,
        val tool: String,
        val dir: String,
        val name: String,
    )
}
