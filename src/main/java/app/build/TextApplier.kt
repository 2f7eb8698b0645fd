package app.build

import com.altatix.languageserver.LanguageServerFailure
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextEdit

/**
 * Applies a language server's text edits to the text they were worked out on.
 */
object TextApplier {
    /**
     * The edits must not overlap, as the protocol asks; inserts at one place keep their order.
     * An edit that does not fit the text throws [LanguageServerFailure] with
     * [LanguageServerFailure.Kind.INVALID_POSITION].
     */
    fun applyEdits(sourceText: String, edits: List<TextEdit>): String {
        val lineStarts = mutableListOf(0)
        sourceText.forEachIndexed { index, c -> if (c == '\n') lineStarts += index + 1 }
        val placed = edits.mapIndexed { index, edit ->
            Triple(offset(sourceText, lineStarts, edit.range.start), offset(sourceText, lineStarts, edit.range.end), index)
        }
        // From the end backwards, so earlier offsets stay valid; of two inserts at one place the
        // later one goes in first and ends up behind the earlier one.
        val ordered = placed.sortedWith(compareByDescending<Triple<Int, Int, Int>> { it.first }.thenByDescending { it.third })
        val result = StringBuilder(sourceText)
        var limit = sourceText.length
        for ((start, end, index) in ordered) {
            if (start > end || end > limit) {
                throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, "The edits overlap or run backwards.")
            }
            result.replace(start, end, edits[index].newText.orEmpty())
            limit = start
        }
        return result.toString()
    }

    /**
     * A character past the end of its line stands for the line's end, as the protocol says.
     */
    private fun offset(text: String, lineStarts: List<Int>, position: Position): Int {
        if (position.line < 0 || position.character < 0 || position.line >= lineStarts.size) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.INVALID_POSITION,
                "Line ${position.line + 1} is not in the text.",
            )
        }
        val start = lineStarts[position.line]
        val end = lineStarts.getOrNull(position.line + 1)?.minus(1) ?: text.length
        return minOf(start + position.character, end)
    }
}
