package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads pyright's plain output: `  /p/a.py:12:5 - error: message (reportRule)`. When the project
 * does not ask for type checking ([errorsAsWarnings]), its errors count as warnings.
 */
class PyrightParser(private val errorsAsWarnings: Boolean) : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trim()) ?: return emptyList()
        val (path, row, col, level, message, rule) = m.destructured
        var severity = GccDiagnosticParser.severityOf(level)
        if (errorsAsWarnings && severity == Diagnostic.Severity.ERROR) severity = Diagnostic.Severity.WARNING
        return listOf(Diagnostic(path, row.toInt(), col.toInt(), severity = severity, message = message, code = rule.ifEmpty { null }))
    }

    private companion object {
        val PATTERN = Regex("""^(\S.*?):(\d+):(\d+) - (error|warning|information): (.+?)(?: \((report\w+)\))?$""")
    }
}
