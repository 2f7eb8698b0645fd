package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads the `path:line[:col]: message` lines with no level word that `go build`, `go vet` and
 * linkers print, and the linker's own `ld: message` lines, which have no place.
 */
class LinkerDiagnosticParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val text = line.trimEnd()
        PLACED.matchEntire(text)?.let { m ->
            val (path, row, col, message) = m.destructured
            if (LEVEL.containsMatchIn(message)) return emptyList()
            return listOf(Diagnostic(path.removePrefix("./"), row.toInt(), col.toIntOrNull(), message = message))
        }
        LINKER.matchEntire(text)?.let { return listOf(Diagnostic(null, 0, message = it.groupValues[1])) }
        return emptyList()
    }

    private companion object {
        val PLACED = Regex("""^([^\s:#][^:]*\.\w+):(\d+)(?::(\d+))?: (.+)$""")
        val LEVEL = Regex("""^(fatal error|error|warning|note)(\[\w+])?:""")
        val LINKER = Regex("""^(?:\S*/)?(?:ld(?:\.\w+)?|collect2)(?:\.exe)?: (?:error: )?(.+)$""")
    }
}
