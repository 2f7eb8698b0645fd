/*
 * Turns diagnostics into deduplicated problem responses and passes them to onBatch, with
 * deliveries spaced at least delayMillis apart. submit adds new problems under a mutex and then
 * either flushes at once or schedules one delayed flush. cancelPending cancels that job and
 * flushes immediately. pending is never cleared, so each batch carries every problem collected so
 * far.
 */
package app.build

import com.altatix.client.response.ProblemResponse
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProblemBatcher(
    private val storeRoot: Path,
    private val buildUnit: BuildUnit,
    private val converter: (StoredProblem) -> ProblemResponse,
    private val clock: () -> Long,
    private val delayMillis: Long = 150,
    private val onBatch: suspend (List<ProblemResponse>) -> Unit
) {
    private val mutex = Mutex()
    private val seenKeys = HashSet<Any>()
    private val pending = mutableListOf<ProblemResponse>()
    private var lastFlushTime: Long? = null
    private var dirty = false
    private var flushJob: Job? = null

    suspend fun submit(diagnostics: List<Diagnostic>, scope: CoroutineScope) {
        if (diagnostics.isEmpty()) return
        mutex.withLock {
            // addAll returns false when no problem survives conversion and dedup, and then no
            // flush is scheduled.
            if (runInterruptible(Dispatchers.IO) { addPending(diagnostics) }) {
                dirty = true
            } else {
                return@withLock
            }

            // Flushes are spaced at least delayMillis apart; a later flush is scheduled if one ran recently.
            val waitTime = lastFlushTime?.plus(delayMillis - clock())?.coerceIn(0, delayMillis) ?: 0
            // With delayMillis 150, a last flush at 1000 and now 1040, the wait is 110. At 1200 it
            // clamps to 0 and flushes now.
            if (waitTime == 0L) {
                flushBatch()
            } else if (flushJob == null) {
                flushJob = scope.launch {
                    delay(waitTime)
                    mutex.withLock {
                        flushJob = null
                        flushBatch()
                    }
                }
            }
        }
    }

    suspend fun cancelPending() {
        mutex.withLock {
            flushJob?.cancel()
            flushJob = null
            flushBatch()
        }
    }

    private suspend fun flushBatch() {
        // A flush is skipped when nothing new arrived since the last one.
        if (!dirty) return
        dirty = false
        lastFlushTime = clock()
        onBatch(pending.toList())
    }

    private fun addPending(diagnostics: List<Diagnostic>): Boolean =
        pending.addAll(
            diagnostics
                .mapNotNull { ProblemCollector.toStoredProblem(storeRoot, buildUnit, it) }
                .filter { seenKeys.add(ProblemCollector.problemKey(it)) }
                .map(converter)
        )
}
