/*
 * Each mypy output line yields one diagnostic or none, read by a single regex whose groups give
 * path, line, optional column, level, message and optional code.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads mypy's `--show-column-numbers` lines: `pkg/a.py:12:5: error: message  [code]`. */
class MypyParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        val (path, row, col, level, message, code) = m.destructured
        return listOf(Diagnostic(path, row.toInt(), col.toIntOrNull(), severity = GccDiagnosticParser.severityOf(level), message = message, code = code.ifEmpty { null }))
    }

    private companion object {
        /**
         * The lazy message stops before an optional two-space `[code]`, so `a.py:3: error: bad
         * [misc]` gives message `bad` and code `misc`; with no code the group is empty and becomes
         * null.
         */
        val PATTERN = Regex("""^([^\s:][^:]*):(\d+):(?:(\d+):)? (error|warning|note): (.+?)(?:  \[([\w-]+)])?$""")
    }
}
