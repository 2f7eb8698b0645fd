/*
 * Converts LSP4J diagnostics for one path into ProblemResponse values sorted by start position,
 * and tests whether a diagnostic overlaps a range. toProblemResponses sorts with the two private
 * key functions before mapping, and overlapsRange relies on isBefore to order positions.
 */
package app.build

import com.altatix.client.response.ProblemResponse
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

object DiagnosticMapper {
    fun toProblemResponses(
        path: String,
        defaultSource: String,
        diagnostics: List<Diagnostic>
    ): List<ProblemResponse> {
        return diagnostics.sortedWith(
            compareBy(::sortStartLine, ::sortStartCharacter)
        ).map { diagnostic ->
            ProblemResponse(
                kind = "live",
                path = path,
                line = diagnostic.range.start.line + 1,
                column = diagnostic.range.start.character + 1,
                endLine = diagnostic.range.end.line + 1,
                endColumn = diagnostic.range.end.character + 1,
                severity = when (diagnostic.severity) {
                    // A null severity falls to the else branch and reports as "error", just like
                    // Error.
                    DiagnosticSeverity.Warning -> "warning"
                    DiagnosticSeverity.Information -> "info"
                    DiagnosticSeverity.Hint -> "hint"
                    else -> "error"
                },
                message = diagnostic.message?.let {
                    // Takes the plain string or the right side's value text. A null message
                    // becomes empty.
                    if (it.isLeft) it.left else it.right?.value
                }.orEmpty(),
                code = diagnostic.code?.let {
                    // A numeric code is turned into text, and a blank code becomes null.
                    if (it.isLeft) it.left else it.right?.toString()
                }?.takeIf(String::isNotBlank),
                source = diagnostic.source?.takeIf(String::isNotBlank) ?: defaultSource,
                tags = diagnostic.tags.orEmpty().mapNotNull { tag ->
                    when (tag) {
                        DiagnosticTag.Unnecessary -> "unnecessary"
                        DiagnosticTag.Deprecated -> "deprecated"
                        else -> null
                    }
                }
            )
        }
    }

    /**
     * Both ends are inclusive, so a diagnostic ending at 3:5 overlaps a range starting at 3:5.
     */
    fun overlapsRange(diagnostic: Diagnostic, range: Range): Boolean {
        return !isBefore(diagnostic.range.end, range.start) && !isBefore(range.end, diagnostic.range.start)
    }

    private fun isBefore(left: Position, right: Position): Boolean {
        return left.line < right.line || left.line == right.line && left.character < right.character
    }

    private fun sortStartLine(diagnostic: Diagnostic): Int = diagnostic.range.start.line

    private fun sortStartCharacter(diagnostic: Diagnostic): Int = diagnostic.range.start.character
}
