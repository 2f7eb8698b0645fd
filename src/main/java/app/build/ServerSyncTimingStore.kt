package app.build

import com.altatix.languagehost.ServerSyncTiming
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * In-memory store of server sync timings. Queries for a folder return at most the
 * 20 newest timings per (project, adapterId), newest first.
 */
class ServerSyncTimingStore : TimingSource {
    private val timings = ConcurrentLinkedDeque<ServerSyncTiming>()

    suspend fun addTiming(timing: ServerSyncTiming) {
        timings.addFirst(timing)
    }

    /**
     * Sorting before groupBy matters: groupBy keeps order, so take(20) keeps each group's newest.
     * The last sort interleaves the groups by time again.
     */
    override fun timingsIn(path: Path): List<ServerSyncTiming> =
        timings.filter { it.folder == path }
            .sortedByDescending { it.startedAt }
            .groupBy { it.project to it.adapterId }
            .flatMap { (_, group) -> group.take(20) }
            .sortedByDescending { it.startedAt }
}
