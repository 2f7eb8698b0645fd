/*
 * Turns each raw PHPStan line that matches PATTERN into one diagnostic with its file, line and
 * message; other lines give nothing.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads PHPStan's `--error-format=raw` lines: `/p/src/Foo.php:12:message`. */
class PhpStanOutputParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        return listOf(Diagnostic(m.groupValues[1], m.groupValues[2].toInt(), message = m.groupValues[3]))
    }

    private companion object {
        /**
         * The lazy path ends at the first `.php:` that is followed by digits and a colon.
         */
        val PATTERN = Regex("""^(\S.*?\.php):(\d+):(.+)$""")
    }
}
