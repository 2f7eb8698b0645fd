package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads the `path:line[:col]: error|warning|note: message [-Wflag]` lines of gcc, clang, swiftc
 * and the tools that copy their form.
 */
class GccDiagnosticParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        val (path, row, col, level, message, flag) = m.destructured
        return listOf(
            Diagnostic(path, row.toInt(), col.toIntOrNull(), severity = severityOf(level), message = message, code = flag.ifEmpty { null }),
        )
    }

    companion object {
        private val PATTERN =
            Regex("""^([^\s:][^:]*?):(\d+):(?:(\d+):)? (fatal error|error|warning|note|remark): (.+?)(?: \[(-W[\w=+-]+)])?$""")

        /** The severity a gcc-style level word stands for. */
        fun severityOf(level: String): Diagnostic.Severity = when (level.lowercase()) {
            "warning", "warn", "w" -> Diagnostic.Severity.WARNING
            "note", "remark", "info", "information", "hint" -> Diagnostic.Severity.INFO
            else -> Diagnostic.Severity.ERROR
        }
    }
}
