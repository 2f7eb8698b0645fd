/*
 * Turns an R parse-error line into one diagnostic with no severity given, and any other line into
 * none.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads R's parse errors as `conditionMessage` prints them: `./a.R:3:5: unexpected symbol`. */
class RParseErrorParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        val (path, row, col, message) = m.destructured
        // A column of 0 becomes null: ./a.R:3:0: x gives a.R, row 3, no column.
        return listOf(Diagnostic(path.removePrefix("./"), row.toInt(), col.toInt().takeIf { it > 0 }, message = message))
    }

    private companion object {
        val PATTERN = Regex("""^(\S.*?\.[Rr]):(\d+):(\d+): (.+)$""")
    }
}
