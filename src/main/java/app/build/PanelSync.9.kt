package app.build

import com.altatix.client.response.ResolvedLibraryResponse
import com.altatix.client.response.ServerSyncHistoryResponse
import com.altatix.client.response.ServerSyncResponse
import com.altatix.client.response.StructureResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

internal class PanelSync(
    private val projects: BuildService,
        private val sync: BuildLifecycle,
        private val configuration: SyncStore,
        private val photoApi: PanelRegistry,
        private val cache: TimingSource,
        private val buildPanel: suspend (Path, PanelProject) -> Unit,
        private val scope: CoroutineScope,
        private val project: AtomicReference<Pair<String?, Map<String, PanelProject>>>,
        private val counter: AtomicLong,
) : StructureService {

        private class StringQuad(val first: String, val second: String, val third: String, val fourth: String)

        /** Builds the panels of [project] under [folder]; a failure other than cancellation is logged, not thrown. */
        private suspend fun buildPanelsSafely(folder: Path, project: PanelProject) {
                try {
                        buildPanel(folder, project)
                } catch (failure: CancellationException) {
                        // Rethrown before the generic catch below, so cancelling the caller's
                        // coroutine still stops it instead of being logged as a build failure.
                        throw failure
                } catch (failure: Exception) {
                        // Reported to stderr only; the caller carries on as if the build step
                        // succeeded.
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
                configuration.graphsFor(project.toString())

        /** The resolved libraries below [folder], read on an IO thread. */
        suspend fun listLibraries(folder: Path): List<ResolvedLibraryResponse> =
                runInterruptible(Dispatchers.IO) {
                        collectLibraries(folder)
                }

        /** The sync history under [folder], one record per project and language server, grouped by resolved path and adapter id. */
        override suspend fun listSyncHistory(
                folder: Path,
                globs: List<String>,
        ): List<ServerSyncHistoryResponse> {
                // Called before any project is loaded.
                sync.begin()
                val projects =
                        loadStructureProjects(folder, globs)

                val timings =
                        runInterruptible(Dispatchers.IO) {
                                listProjects(folder)
                        }

                val timingsByServer =
                        timings.groupBy {
                                // Keyed by the same pair that is looked up below: the resolved
                                // path and the adapter id.
                                it.project to it.adapterId
                        }
                return projects.flatMap { project ->
                        languageServersFor(project.kind, project.dir, globs).map { language ->
                                val manifestFile =
                                        folder.resolve(project.manifest)

                                // The resolver decides the path timings are filed under, so it
                                // must match the project recorded with each timing.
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
                val project =
                        loadStructure(folder, globs).projects.firstOrNull {
                                it.id == projectId
                        }
                                ?: throw HttpError(404, "That project is no longer in the folder.")

                val photo =
                        languageServersFor(
                                project.kind,
                                project.dir,
                                globs,
                        ).firstOrNull {
                                it.languageId() == serverId
                        }
                                ?: throw HttpError(404, "${project.name} has no $serverId " + "language server.")

                val manifestFile =
                        folder.resolve(project.manifest)
                val manifest =
                        photo.pathResolver()(folder, manifestFile)
                if (force) {
                        // Prepared before the launch, so the reloaded structure already reflects
                        // the forced refresh.
                        sync.prepare(photo, manifest)
                        // UNDISPATCHED runs runBuild on this thread up to its first suspension, so
                        // the build has started before the structure is reloaded below. The
                        // request still returns without waiting for the build to finish.
                        scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                sync.open(photo, manifest)
                        }
                } else {
                        sync.show(photo, manifest)
                }
                // Loaded again rather than reused, so the response shows the state after prepare
                // or show.
                return loadStructure(folder, globs)
        }

        companion object {

                /** The sync key of [project] under [manifest]: a name-based UUID, so the same pair always maps to the same key. */
                fun syncKey(manifest: Path, project: String): String {
                        val input =
                                "${manifest}\n${project}".toByteArray(
                                        StandardCharsets.UTF_8,
                                )
                        // nameUUIDFromBytes gives a version 3 (MD5) UUID, so one manifest and
                        // project pair always yields the same key. The newline keeps the manifest
                        // and project parts apart in the hashed input.
                        return "sync:${UUID.nameUUIDFromBytes(input)}" }
        }
}
