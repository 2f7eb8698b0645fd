package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads Scala compiler output as sbt and Mill print it: `[error] /p/A.scala:12:5: message`, and
 * Scala 3's `[error] -- [E006] Not Found Error: /p/A.scala:3:10 ----`, whose message follows on
 * the `|`-prefixed lines and ends with the next blank or unprefixed one.
 */
class ScalaOutputParser : OutputParser {
    private var open: Diagnostic? = null
    private val text = mutableListOf<String>()

    override fun parseLine(line: String): List<Diagnostic> {
        val level = LEVEL.find(line)?.groupValues?.get(1)
        val body = if (level == null) line.trimEnd() else line.substring(line.indexOf(']') + 1).trim()
        if (level == null) return drain()
        PLAIN.matchEntire(body)?.let { m ->
            val (path, row, col, message) = m.destructured
            return drain() + Diagnostic(path, row.toInt(), col.toIntOrNull(), severity = severity(level), message = message)
        }
        SCALA3.matchEntire(body)?.let { m ->
            val (code, title, path, row, col) = m.destructured
            val done = drain()
            open = Diagnostic(path, row.toInt(), col.toInt(), severity = severity(level), message = title, code = code.ifEmpty { null })
            return done
        }
        // Scala 3 message lines follow the source excerpt: `  |  Not found: x`; a line without `|` ends them.
        if (open != null) {
            if ('|' !in body) return drain()
            val part = body.substringAfter('|').trim()
            val excerpt = body.substringBefore('|').isNotBlank()
            if (!excerpt && part.isNotEmpty() && part.any { it != '^' && it != ' ' } && !part.startsWith("longer explanation")) text += part
        }
        return emptyList()
    }

    override fun drain(): List<Diagnostic> {
        val found = open ?: return emptyList()
        open = null
        val detail = text.joinToString(" ")
        text.clear()
        return listOf(if (detail.isEmpty()) found else found.copy(message = detail))
    }

    private fun severity(level: String) = GccDiagnosticParser.severityOf(if (level == "warn") "warning" else level)

    private companion object {
        val LEVEL = Regex("""^\[(error|warn|info)]""")
        val PLAIN = Regex("""^(\S.*?\.(?:scala|sc|java)):(\d+):(?:(\d+):)? (.+)$""")
        val SCALA3 = Regex("""^-- (?:\[(E\d+)] )?(.*?): (\S.*?\.(?:scala|sc)):(\d+):(\d+)(?: -*)?$""")
    }
}
