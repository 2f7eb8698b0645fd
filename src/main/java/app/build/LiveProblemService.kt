package app.build

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SessionStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class LiveProblemService {

    /** Asks the server about this document's problems, and asks once more if that answer may not be final. */
    private inner class CheckLoop(private val doc: LiveDocument) {
        suspend fun runCheck(scope: CoroutineScope) {
            try {
                // If it's asking the server for problems now, we'll have to ask AGAIN once
                // that's answered: it was asked from an older version of the program.
                val askedWhileBusy = doc.session.readiness.value.busy
                val result = checkDocument(doc)
                // Busy is checked both before and after the first check, so a check that
                // overlapped busy work in either place gets one more ask.
                if (askedWhileBusy || doc.session.readiness.value.busy) {
                    doc.session.readiness.first { !it.busy }
                    checkDocument(doc)
                } else if (!result) {
                    // The first check did not settle it: wait a little and ask once more.
                    delay(timings.retryDelay)
                    checkDocument(doc)
                }
            } catch (failure: CancellationException) {
                // Cancellation must be rethrown so the coroutine actually stops and is not
                // swallowed by the failure handling below.
                throw failure
            } catch (outdated: LanguageServerFailure) {
                // Stale or closed documents and failures handled elsewhere are not reported.
                if (outdated.kind != LanguageServerFailure.Kind.STALE_DOCUMENT
                    && outdated.kind != LanguageServerFailure.Kind.CLOSED
                    && !isRetryable(outdated)
                ) {
                    System.err.println(
                        "Live problems: the ${doc.languageId} language server " +
                                "could not be asked about ${doc.uri}: $outdated"
                    )
                }
            }
        }
    }

    class BusyFirstComparator : Comparator<LiveDocument> {
        override fun compare(
            a: LiveDocument,
            b: LiveDocument,
        ) =
            compareValues(!a.isDirty, !b.isDirty)
    }

    /** Waits until the document is ready, giving up after the ready timeout. */
    private inner class TimeoutWait(private val doc: LiveDocument) {
        suspend fun runWithTimeout(scope: CoroutineScope): Unit? {
            // Gives null on timeout and Unit once ready.
            return withTimeoutOrNull(timings.readyTimeout) {
                doc.ready.await()
            }
        }
    }

    private inner class SessionStopper(private val provider: CodeActionProvider) {
        suspend fun stopJobs(scope: CoroutineScope,) {
            // Suspends until the phase leaves READY; if no job is stored for this provider,
            // nothing is cancelled.
            provider.currentRoot.first { it.phase != SessionStatus.Phase.READY }
            runningKeys.remove(provider)
                ?.cancel()
        }
    }

    private inner class DiagnosticsCollector(private val provider: CodeActionProvider) {
        suspend fun collectDiagnostics(scope: CoroutineScope,) {
            // Handles keys one at a time, in order; returns only when the flow ends.
            provider.diagnostics.collect { key ->
                onDiagnostics(provider, key)
            }
        }
    }
}
