/*
 * State carries across lines: a File header sets the path and row, the next line is kept as the
 * source, and a later caret line sets the column. An error line then gives one diagnostic and
 * clears the path.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads `python -m compileall -q` failures: `  File "./a.py", line 3`, the source line, an
 * optional caret line that gives the column, then `SyntaxError: message`.
 */
class CompileallParser : OutputParser {
    private var path: String? = null
    private var row = 0
    private var column: Int? = null
    private var source: String? = null

    override fun parseLine(line: String): List<Diagnostic> {
        FILE.matchEntire(line.trimEnd())?.let { m ->
            path = m.groupValues[1].removePrefix("./")
            row = m.groupValues[2].toInt()
            column = null
            source = null
            return emptyList()
        }
        // Lines seen before any header are ignored.
        val file = path ?: return emptyList()
        ERROR.matchEntire(line.trimEnd())?.let { m ->
            path = null
            return listOf(Diagnostic(file, row, column, message = m.groupValues[2], code = m.groupValues[1]))
        }
        val text = source
        if (text == null) {
            source = line
        } else if (line.isNotBlank() && line.trim().all { it == '^' || it == '~' }) {
            // The column counts from the source's first non-blank character: with source `    x =
            // (` and its caret at index 8, 8 - 4 + 1 gives 5.
            column = line.indexOf('^').takeIf { it >= 0 }?.let { it - (text.length - text.trimStart().length) + 1 }?.coerceAtLeast(1)
        }
        return emptyList()
    }

    private companion object {
        val FILE = Regex("""^\s*File "(.+)", line (\d+).*$""")
        val ERROR = Regex("""^(\w*(?:Error|Warning)): (.+)$""")
    }
}
