package app.build

import com.altatix.client.response.ProblemResponse
import kotlinx.coroutines.CompletableDeferred
import org.eclipse.lsp4j.Diagnostic
import kotlin.time.TimeMark

/**
 * The diagnostic state of one open document. [diagnostics] and [problems] are replaced whole, never
 * changed in place, and are read and written from more than one thread, hence `@Volatile`.
 */
class LiveDocument(
    val file: String,
    val revision: Long,
    val client: LanguageServerClient,
    val state: DocumentVersion,
    val languageId: String,
    val adapterId: String,
    val isDirty: Boolean,
    val startMark: TimeMark,
    // Optional filter over the document's diagnostics.
    val filter: ((Diagnostic) -> Boolean)? = null,
    diagnostics: List<Diagnostic> = emptyList(),
    val ready: CompletableDeferred<Unit> = CompletableDeferred(),
    problems: List<ProblemResponse> = emptyList(),
) {
    /**
     * Only the reference is volatile: readers get a whole list, old or new, never one
     * half-written.
     */
    @Volatile
    var diagnostics: List<Diagnostic> = diagnostics

    /**
     * Replace the list whole, as for `diagnostics`, so the volatile write publishes it.
     */
    @Volatile
    var problems: List<ProblemResponse> = problems
}
