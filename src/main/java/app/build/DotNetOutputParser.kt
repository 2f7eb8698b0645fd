/*
 * Matches each trimmed line whole against PATTERN and turns it into one Diagnostic, using the gcc
 * level words for severity; any other line yields nothing.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads `dotnet build` lines: `/p/Program.cs(12,5): error CS0103: message [/p/App.csproj]`. */
class DotNetOutputParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trim()) ?: return emptyList()
        val (path, row, col, level, code, message) = m.destructured
        return listOf(Diagnostic(path, row.toInt(), col.toIntOrNull(), severity = GccDiagnosticParser.severityOf(level), message = message, code = code))
    }

    private companion object {
        /**
         * The optional `,\d+,\d+` part takes an end position, which is dropped, and a trailing `
         * [project]` is kept out of the message.
         */
        val PATTERN = Regex("""^(\S.*?)\((\d+)(?:,(\d+))?(?:,\d+,\d+)?\): (error|warning|info) (\w+): (.+?)(?: \[[^\]]+])?$""")
    }
}
