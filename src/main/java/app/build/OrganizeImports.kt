package app.build

import com.altatix.compiler.save.SaveOutcome
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Asks for the source.organizeImports code action: first of the file's own language server, then of
// each other server whose matcher accepts the file, until one of them returns an edit.
internal class OrganizeImports(
    private val server: BuildLifecycle,
    override val timeout: Duration = defaultTimeout,
) : SaveableItem {
    override val id = "organize-imports"
    override val title = "Organize imports"

    /**
     * Only a non-null edit counts as success, so a server that answers with no edit does not stop
     * the search.
     */
    override suspend fun save(file: ActionFile, text: String): SaveOutcome {
        val ownAdapter = server.adapterFor(file.relativePath)
            ?: return SaveOutcome.Unavailable("No language server reads this kind of file.")
        val ownServerName = ownAdapter.languageName(file.relativePath)
        val ownDocument = server.runningServer(
            languageId = ownAdapter.languageId(),
            project = ownAdapter.pathResolver()(file.root, file.file),
        )
        // The file's own server is asked first; the other matching servers only when it gives no edit.
        if (ownDocument != null) {
            val edit = CodeActionResolver.resolveCodeAction(
                handle = ownDocument,
                file = file,
                text = text,
                kind = "source.organizeImports",
            )
            if (edit != null) return SaveOutcome.Ran(edit, ownServerName)
        }
        // The own server may come up again here. A second ask of it can only find an edit if its
        // document was missing above.
        for (adapter in server.adaptersFor(file.relativePath)) {
            val path = adapter.pathResolver()(file.root, file.file)
            // The matcher runs on the IO dispatcher and can be interrupted, so a slow path check
            // can be cancelled along with the save.
            if (!runInterruptible(Dispatchers.IO) { adapter.supportsProject(path) }) continue
            val document = server.runningServer(adapter.languageId(), path) ?: continue
            val edit = CodeActionResolver.resolveCodeAction(
                handle = document,
                file = file,
                text = text,
                kind = "source.organizeImports",
            )
            if (edit != null) return SaveOutcome.Ran(edit, adapter.languageName(file.relativePath))
        }
        // The message depends only on the own server: whether its document was open, not on what
        // the other servers did.
        return if (ownDocument == null) {
            SaveOutcome.Unavailable("The $ownServerName language server is not running yet.")
        } else {
            SaveOutcome.Unavailable("The $ownServerName language server does not organize imports.")
        }
    }

    companion object {
        /**
         * 500 ms applies when no timeout is passed in.
         */
        private val defaultTimeout = 500.toDuration(DurationUnit.MILLISECONDS)
    }
}
