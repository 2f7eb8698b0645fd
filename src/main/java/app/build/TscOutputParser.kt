/*
 * Turns each tsc output line into at most one diagnostic, keeping no state between lines.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads `tsc --pretty false` lines: `src/a.ts(3,7): error TS2322: message`, or `error TS5058: message`. */
class TscOutputParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val text = line.trimEnd()
        // The located form is tried first. For example, `src/a.ts(3,7): error TS2322: x` gives
        // path src/a.ts, row 3, column 7 and code TS2322.
        PLACED.matchEntire(text)?.let { m ->
            val (path, row, col, level, code, message) = m.destructured
            return listOf(Diagnostic(path, row.toInt(), col.toInt(), severity = GccDiagnosticParser.severityOf(level), message = message, code = "TS$code"))
        }
        GLOBAL.matchEntire(text)?.let { m ->
            val (level, code, message) = m.destructured
            // Errors without a file get a null path and row 0.
            return listOf(Diagnostic(null, 0, severity = GccDiagnosticParser.severityOf(level), message = message, code = "TS$code"))
        }
        return emptyList()
    }

    private companion object {
        val PLACED = Regex("""^(\S.*?)\((\d+),(\d+)\): (error|warning|message) TS(\d+): (.+)$""")
        val GLOBAL = Regex("""^(error|warning) TS(\d+): (.+)$""")
    }
}
