package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.panel.GradleTasksSync
import com.altatix.compiler.structure.panel.MavenDependencySync
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import com.altatix.compiler.structure.panel.SwiftPackagePanelReader
import com.altatix.compiler.structure.panel.XcodePanelReader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Routes build panel requests to the reader and the sync source registered for a
 * project's kind.
 */
class PanelRegistry(
    readers: List<SyncBuilder>,
    syncs: List<ProjectSyncSource>,
) {
    /**
     * When two providers list the same kind, toMap keeps the later one in the list, so list order
     * decides which provider serves that kind.
     */
    private val readersByKind = readers.flatMap { p -> p.kinds.map { it to p } }.toMap()
    /**
     * Same rule as readersByKind: for a kind claimed twice, the later sync source wins.
     */
    private val syncsByKind = syncs.flatMap { p -> p.kinds.map { it to p } }.toMap()

    /** The sync source registered for [kind], if any. */
    fun syncFor(kind: String): ProjectSyncSource? = syncsByKind[kind]

    /**
     * The build panel's node list plus the graph it was built from.
     *
     * When a `ProjectSyncSource` exists for [project]'s kind and the caller already
     * loaded an imported graph, that graph is converted directly. Otherwise the
     * reader builds the graph and then the nodes from it.
     */
    fun buildPanel(
        project: PanelProject,
        files: ProjectFiles,
        environment: String,
        importedGraph: DependencyGraph?,
    ): Pair<DependencyGraph, List<BuildPanelNodeResponse>>? {
        val sync = syncsByKind[project.kind]
        // An imported graph is used only when the kind also has a sync source. Otherwise it is
        // ignored and the reader rebuilds the graph.
        if (importedGraph != null && sync != null) {
            return importedGraph to sync.buildGraphNodes(project, files, environment, importedGraph)
        }
        val reader = readersByKind[project.kind] ?: return null
        // If the reader yields no graph, there is no panel at all, not an empty one.
        val graph = reader.buildGraph(project, files, environment) ?: return null
        return graph to reader.buildNodesFromGraph(project, files, environment, graph)
    }

    /** The project's tree read from its files, merged with the recorded sections when a record exists. */
    fun buildTree(
        project: PanelProject,
        files: ProjectFiles,
        runConfigurations: List<RunConfigurationResponse>,
        record: SyncRecord?,
    ): PanelTree {
        // A failing reader is logged and yields no nodes, so recorded sections can still fill the
        // tree.
        val nodes = try {
            readersByKind[project.kind]?.buildNodes(project, files, runConfigurations) ?: emptyList()
        } catch (error: Exception) {
            System.err.println(
                "Build panels: ${project.id}'s tree could not be read from its files. " +
                    "${error::class.simpleName}: ${error.message}"
            )
            emptyList()
        }
        if (record == null) return PanelTree(nodes)
        val recorded = record.sections.associateBy { it.id }
        // Recorded sections replace read ones of the same id; recorded sections the
        // files no longer show are kept.
        val fresh = nodes.map { recorded[it.id] ?: it }
        // These are recorded sections whose id is absent from the read nodes. They are appended
        // after the fresh ones before sorting.
        val withheld = record.sections.filter { recorded -> fresh.none { it.id == recorded.id } }
        return PanelTree(
            (fresh + withheld).sortedWith(PanelNodeComparator()),
            syncedAt = record.syncedAt,
            stale = isStale(project, files, record),
        )
    }

    /** Staleness, package manager and framework of [project]. */
    fun statusOf(project: PanelProject, files: ProjectFiles, record: SyncRecord?): PanelStatus {
        // Each lookup fails on its own into null, so one unreadable field never blocks the status
        // or the staleness check.
        val packageManager = try {
            readersByKind[project.kind]?.getCommandName(project, files)
        } catch (error: Exception) {
            System.err.println(
                "Build panels: ${project.id}'s package manager could not be read. " +
                    "${error::class.simpleName}: ${error.message}"
            )
            null
        }
        val buildSystem = try {
            readersByKind[project.kind]?.getSyncLabel(project, files)
        } catch (error: Exception) {
            System.err.println(
                "Build panels: ${project.id}'s framework could not be read. " +
                    "${error::class.simpleName}: ${error.message}"
            )
            null
        }
        return PanelStatus(isStale(project, files, record), packageManager, buildSystem)
    }

    /**
     * Whether [project]'s recorded sync hash no longer matches the current input
     * fingerprint of its sync source.
     */
    fun isStale(project: PanelProject, files: ProjectFiles, record: SyncRecord?): Boolean {
        // Without a record or a sync source, the project is never reported stale.
        if (record == null) return false
        val sync = syncsByKind[project.kind] ?: return false
        return inputFingerprint(project, files, sync) != record.hash
    }

    /** Fingerprint of the sync input files' contents and of the sync's extra paths. */
    fun inputFingerprint(
        project: PanelProject,
        files: ProjectFiles,
        sync: ProjectSyncSource,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Paths are sorted so the order the sync source lists them in cannot change the hash.
        for (path in sync.getSyncInputFiles(project, files).sorted()) {
            // The path header is hashed before each file's contents, so the same bytes under a
            // different path, or split differently between files, give a different hash.
            digest.update("file $path\n".toByteArray())
            // Contents are read up to 16 MiB.
            digest.update((files.readText(path, ProjectFiles.MAX_READ) ?: "\u0000missing").toByteArray())
        }
        for (path in sync.getExtraFiles(project, files).sorted()) {
            digest.update("path $path\n".toByteArray())
        }
        // Lowercase hex of all 32 bytes, 64 characters. It is compared as-is with record.hash.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A fingerprint of the project's identity, the size and modification stamps of
     * its manifest and sync files, the extra paths, the recorded sync fields and the
     * run configurations.
     */
    fun stateHash(
        project: PanelProject,
        files: ProjectFiles,
        runConfigurations: List<RunConfigurationResponse>,
        record: SyncRecord?,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // A newline byte ends each value, so adjacent values like "ab"+"c" and "a"+"bc" hash
        // differently.
        fun feed(value: String) {
            digest.update(value.toByteArray())
            digest.update(NEWLINE)
        }
        val reader = readersByKind[project.kind]
        val sync = syncsByKind[project.kind]
        val watched = listOf(project.manifest) + (reader?.getManifestFiles(project, files) ?: emptyList())
        // The sorted set drops a path listed both as manifest and as sync input, and fixes the
        // order.
        val stamped = (watched + (sync?.getSyncInputFiles(project, files) ?: emptyList())).toSortedSet()
        val recorded = (
            (reader?.getExtraFiles(project, files) ?: emptyList()) +
                (sync?.getExtraFiles(project, files) ?: emptyList())
        ).toSortedSet()
        feed("project ${project.id} ${project.kind} ${project.name} ${project.dir} ${project.manifest}")
        for (path in stamped) feed("file $path ${fileStamp(files, path)}")
        for (path in recorded) feed("path $path")
        // With no record, this feeds "sync null null", which differs from any recorded pair.
        feed("sync ${record?.syncedAt} ${record?.hash}")
        for (runConfiguration in runConfigurations.sortedBy { it.id }) {
            feed("runner ${runConfiguration.id} ${runConfiguration.updatedAt} ${runConfiguration.definition}")
        }
        // Only the first 8 digest bytes are kept, giving 16 hex characters.
        return digest.digest().take(8).joinToString("") { "%02x".format(it) }
    }

    /** Size and modification stamp of [path]'s current bytes, or a miss. */
    private fun fileStamp(files: ProjectFiles, path: String): String = try {
        // Paths that normalize outside the root are stamped "missing" without reading their
        // attributes.
        val target = files.root().resolve(path).normalize()
        if (!target.startsWith(files.root())) "missing"
        else {
            // A stamp looks like "1024@1700000000000000": the size in bytes, then the modification
            // time in microseconds.
            val attributes = Files.readAttributes(target, BasicFileAttributes::class.java)
            "${attributes.size()}@${attributes.lastModifiedTime().to(TimeUnit.MICROSECONDS)}"
        }
    } catch (e: IOException) { "missing" }

    /** Display order of tree categories; categories not listed follow. */
    private val nodeOrder = listOf(
        "tasks", "lifecycle", "schemes", "targets", "package-dependencies",
        "crates", "scripts", "commands", "tests",
        "packages", "modules", "plugins", "features",
        "dependencies", "runners",
    )

    /** Order categories by [nodeOrder], keeping each reader's own order within a category. */
    private inner class PanelNodeComparator : Comparator<BuildPanelNodeResponse> {
        override fun compare(a: BuildPanelNodeResponse, b: BuildPanelNodeResponse): Int {
            // Ids not in nodeOrder get nodeOrder.size, so they all sort after the listed ones and
            // tie with each other.
            val ai = nodeOrder.indexOf(a.id).let { if (it < 0) nodeOrder.size else it }
            val bi = nodeOrder.indexOf(b.id).let { if (it < 0) nodeOrder.size else it }
            // sortedWith is stable, so ties keep their incoming order: reader nodes first, then
            // withheld recorded ones.
            return ai - bi
        }
    }

    companion object Factory {
        private val NEWLINE = byteArrayOf(10)

        /** The registry with every known reader and sync source. */
        fun create(): PanelRegistry =
            PanelRegistry(
                readers = listOf(
                    GradlePanelBuilder(),
                    MavenPanel(),
                    NodeManifestPanel(),
                    CargoPanelProvider(),
                    GoPanelProvider(),
                    PythonPanelProvider(),
                    ComposerPanelProvider(),
                    RubyPanelProvider(),
                    SbtNodeProvider(),
                    MillPanelProvider(),
                    DotNetPanelProvider(),
                    RockspecNodes(),
                    RProjectPanel(),
                    JuliaPanel(),
                    SwiftPackagePanelReader(),
                    XcodePanelReader(),
                    BazelPanelProvider(),
                    CMakePanelProvider(),
                    MesonPanelProvider(),
                    NinjaPanelProvider(),
                    Buck2PanelProvider(),
                    XmakePanelProvider(),
                    AutotoolsBuildProvider(),
                    MakeNodes(),
                ),
                syncs = listOf(
                    GradleTasksSync(),
                    MavenDependencySync(),
                    CargoSyncProvider(),
                    XcodePanelProvider(),
                    GoProjectResolver(),
                    BazelPanelSource(),
                    CMakeProjectProvider(),
                    MesonRunProvider(),
                    NinjaRunProvider(),
                    Buck2SyncProvider(),
                    RakeNodeProvider(),
                ),
            )
    }
}
