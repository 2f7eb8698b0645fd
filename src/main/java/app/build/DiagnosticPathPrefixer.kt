package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Wraps [delegate] and puts [prefix] in front of every relative diagnostic
 * path it reports. Absolute paths, missing paths and an empty [prefix]
 * leave the diagnostic unchanged.
 */
internal class DiagnosticPathPrefixer(
    private val delegate: OutputParser,
    private val prefix: String,
) : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> =
        delegate.parseLine(line).map { it.withPathPrefix() }

    override fun drain(): List<Diagnostic> = delegate.drain().map { it.withPathPrefix() }

    private fun Diagnostic.withPathPrefix(): Diagnostic {
        val p = path ?: return this
        // Diagnostics without a path, absolute paths and an empty prefix pass through. Prefix
        // "web" turns "src/a.rb" into "web/src/a.rb".
        if (p.startsWith("/") || prefix.isEmpty()) return this
        return copy(path = "$prefix/$p")
    }
}
