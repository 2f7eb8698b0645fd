/*
 * Matches each `php -l` line against PATTERN and makes one diagnostic from a match, with `./` cut
 * from the path; other lines give nothing, and no state is kept between lines.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads `php -l` lines: `PHP Parse error:  syntax error, unexpected '}' in ./a.php on line 3`. */
class PhpLintParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        val (level, message, path, row) = m.destructured
        // Warning and Deprecated lines become warnings; parse and fatal errors stay errors.
        val severity = if (level.contains("Warning") || level.contains("Deprecated")) Diagnostic.Severity.WARNING else Diagnostic.Severity.ERROR
        return listOf(Diagnostic(path.removePrefix("./"), row.toInt(), severity = severity, message = message.trim()))
    }

    private companion object {
        val PATTERN = Regex("""^(?:PHP )?((?:Parse|Fatal) error|Warning|Deprecated):\s+(.+) in (\S.*?) on line (\d+)$""")
    }
}
