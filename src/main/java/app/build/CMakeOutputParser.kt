package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads a native build's output: the compiler's gcc-style lines, and CMake's own
 * `CMake Error at CMakeLists.txt:12 (add_executable):` blocks, whose indented lines are the message.
 */
class CMakeOutputParser : OutputParser {
    private val compiler = GccDiagnosticParser()
    private var open: Diagnostic? = null
    private val text = mutableListOf<String>()

    override fun parseLine(line: String): List<Diagnostic> {
        HEADER.matchEntire(line.trimEnd())?.let { m ->
            val done = drain()
            val (level, path, row) = m.destructured
            open = Diagnostic(path, row.toInt(), severity = GccDiagnosticParser.severityOf(if (level == "Error") "error" else "warning"), message = "")
            return done
        }
        // The message is the indented lines under the header; the first unindented line ends it.
        if (open != null && (line.isBlank() || line.first().isWhitespace())) {
            if (line.isNotBlank()) text += line.trim()
            return emptyList()
        }
        return drain() + compiler.parseLine(line)
    }

    override fun drain(): List<Diagnostic> {
        val block = open ?: return emptyList()
        open = null
        val message = text.joinToString(" ").ifEmpty { "CMake reported a problem here." }
        text.clear()
        return listOf(block.copy(message = message))
    }

    private companion object {
        val HEADER = Regex("""^CMake (Error|Warning|Deprecation Warning)(?: \(dev\))? at (.+?):(\d+)(?: \([^)]*\))?:$""")
    }
}
