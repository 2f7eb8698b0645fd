package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads JuliaSyntax parse errors as `showerror` prints them: `# Error @ ./a.jl:3:5` opens one,
 * and the `── message` line under the source excerpt gives its text.
 */
class JuliaOutputParser : OutputParser {
    private var open: Diagnostic? = null

    override fun parseLine(line: String): List<Diagnostic> {
        PLACE.find(line)?.let { m ->
            val done = drain()
            val (level, path, row, col) = m.destructured
            open = Diagnostic(path.removePrefix("./"), row.toInt(), col.toInt(), severity = GccDiagnosticParser.severityOf(level), message = "")
            return done
        }
        val found = open ?: return emptyList()
        val message = line.substringAfter("── ", "").trim()
        if (message.isEmpty()) return emptyList()
        open = null
        return listOf(found.copy(message = message))
    }

    override fun drain(): List<Diagnostic> {
        val found = open ?: return emptyList()
        open = null
        return listOf(found.copy(message = "syntax error"))
    }

    private companion object {
        val PLACE = Regex("""^# (Error|Warning) @ (\S.*?):(\d+):(\d+)""")
    }
}
