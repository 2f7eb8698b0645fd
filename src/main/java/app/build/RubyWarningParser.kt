/*
 * Turns each ruby -wc warning or syntax-error line into one diagnostic without a column, and any
 * other line into none.
 */
package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads `ruby -wc` lines: `./a.rb:3: warning: message`, and its syntax errors `./a.rb:5: syntax error...`. */
class RubyWarningParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val m = PATTERN.matchEntire(line.trimEnd()) ?: return emptyList()
        val (path, row, message) = m.destructured
        val warning = message.startsWith("warning: ")
        return listOf(
            Diagnostic(
                path.removePrefix("./"), row.toInt(),
                severity = if (warning) Diagnostic.Severity.WARNING else Diagnostic.Severity.ERROR,
                message = message.removePrefix("warning: ").removePrefix("error: "),
            ),
        )
    }

    private companion object {
        /**
         * The path must end in .rb, .rake or .gemspec, or name a Rakefile or Gemfile, and neither
         * form allows a colon inside it.
         */
        val PATTERN = Regex("""^([^\s:][^:]*\.(?:rb|rake|gemspec)|[^\s:]*(?:Rakefile|Gemfile)):(\d+): (.+)$""")
    }
}
