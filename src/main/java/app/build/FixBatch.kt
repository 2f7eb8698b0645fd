package app.build

import java.nio.file.Path
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The code actions listed for [file] under [root], keyed by id.
 */
class FixBatch(
    val file: String,
    val root: Path,
    val fixes: MutableMap<String, FixEntry>,
) {
    /**
     * One code action together with the provider and the document version it belongs to.
     */
    class FixEntry(
        val source: LanguageServerClient,
        val scope: DocumentVersion,
        val action: Either<Command, CodeAction>,
    )
}
