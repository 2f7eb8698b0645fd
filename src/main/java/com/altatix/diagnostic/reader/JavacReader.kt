/*
 * Turns one line of JVM build output into at most one Diagnostic by trying the javac, Maven and
 * Kotlin patterns in that order, and returns an empty list when none of them matches.
 */
package com.altatix.diagnostic.reader

import app.build.GccDiagnosticParser
import app.build.OutputParser
import com.altatix.diagnostic.Diagnostic

/**
 * Reads JVM compiler output: javac's `A.java:12: error: message`, Maven's
 * `[ERROR] /p/A.java:[12,5] message`, and kotlinc's `e: file:///p/A.kt:3:5 message` (Gradle) or
 * `[ERROR] file:///p/A.kt:3:5 message` (Maven).
 */
class JavacReader : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        // Trailing whitespace, including a carriage return, is trimmed so that matchEntire still
        // matches.
        val text = line.trimEnd()
        JAVAC.matchEntire(text)?.let { m ->
            val (path, row, level, message) = m.destructured
            return listOf(Diagnostic(path, row.toInt(), severity = GccDiagnosticParser.severityOf(level), message = message))
        }
        MAVEN.matchEntire(text)?.let { m ->
            val (level, path, row, col, message) = m.destructured
            return listOf(Diagnostic(path, row.toInt(), col.toIntOrNull(), severity = severity(level), message = message))
        }
        KOTLIN.matchEntire(text)?.let { m ->
            val (level, path, row, col, message) = m.destructured
            return listOf(Diagnostic(path, row.toInt(), col.toIntOrNull(), severity = severity(level), message = message))
        }
        return emptyList()
    }

    /**
     * "e:" becomes "e" and "[ERROR]" becomes "ERROR]", and both map to "error"; "w:" and
     * "[WARNING]" map to "warning".
     */
    private fun severity(level: String) = GccDiagnosticParser.severityOf(if (level.trim('[', ':').startsWith("E", true)) "error" else "warning")

    private companion object {
        val JAVAC = Regex("""^(\S[^:]*\.java):(\d+): (error|warning|note): (.+)$""")
        val MAVEN = Regex("""^\[(ERROR|WARNING)] (?:file://)?(\S.*?\.(?:java|kt|kts|scala|groovy)):\[(\d+),(\d+)] (.+)$""")
        val KOTLIN = Regex("""^(e:|w:|\[ERROR]|\[WARNING]) (?:file://)?(\S.*?\.kts?):(\d+):(\d+) (.+)$""")
    }
}
