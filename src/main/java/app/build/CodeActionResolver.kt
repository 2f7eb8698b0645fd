/*
 * Asks a language server for one kind of code action over the whole text. It applies the resolved
 * edits in memory and returns the new text. It returns null when the server has no code-action
 * support, when no action matches or when an edit targets another file.
 */
package app.build

import java.net.URI
import java.nio.file.Path

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

object CodeActionResolver {
	suspend fun resolveCodeAction(
		handle: LanguageServerHandle,
		file: ActionFile,
		text: String,
		kind: String,
		requireSupport: Boolean = false,
	): String? {
		val server = handle.client
		if (server.capabilities.codeActions == null) {
			return null
		}

		handle.markUsed()
		val adapter = handle.adapter
		// Falls back to the adapter's first language id, and first() throws if that map is empty.
		val languageId = adapter.languageIdFor(file.relativePath) ?: adapter.languageIds.values.first()
		val document = server.openDocument(uri = file.uri, languageId = languageId, text = text)
		if (requireSupport && server.pullsDiagnostics) {
			server.pullDiagnostics(document)
		}

		val action = server.codeActions(
			document = document,
			range = textRange(text),
			kinds = listOf(kind),
		).firstOrNull { either ->
			if (either.isRight.not()) {
				return@firstOrNull false
			}

			val actionKind = either.right.kind.orEmpty()
			// Matches the exact kind or a sub-kind: "quickfix" accepts "quickfix.import" but not
			// "quickfixes".
			actionKind == kind || actionKind.startsWith("$kind.")
		} ?: return null

		val edits = server.resolveEdits(action)
		// If any edit targets another file, the whole action is discarded.
		if (edits.all { edit -> isSameUri(uri = edit.uri, path = file.file) }.not()) {
			return null
		}

		return edits.fold(text) { sourceText, edit ->
			TextApplier.applyEdits(sourceText = sourceText, edits = edit.edits)
		}
	}

	fun textRange(text: String): Range {
		val lastLineBreak = text.lastIndexOf('\n')
		// The end position is the newline count and the length after the last newline, so "ab\ncd"
		// gives (1, 2).
		return Range(
			Position(0, 0),
			Position(text.count { it == '\n' }, text.length - lastLineBreak - 1),
		)
	}

	private fun isSameUri(uri: String, path: Path): Boolean = runCatching {
		Path.of(URI(uri)).normalize() == path.normalize()
	}.getOrDefault(false)
}
