/*
 * Each line is matched alone, with no state kept, and a match becomes one diagnostic.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads `cargo --message-format=short` lines: `src/main.rs:3:5: error[E0425]: message`. */
class CargoShortParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        val (path, row, col, level, code, message) = m.destructured
        return listOf(Diagnostic(path, row.toInt(), col.toInt(), severity = GccDiagnosticParser.severityOf(level), message = message, code = code.ifEmpty { null }))
    }

    private companion object {
        /**
         * The bracketed code is optional; when it is absent its group is empty, which becomes a
         * null code.
         */
        val PATTERN = Regex("""^([^\s:][^:]*):(\d+):(\d+): (error|warning|note|help)(?:\[([\w:]+)])?: (.+)$""")
    }
}
