package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Path

/**
 * Decorator that tracks GNU make `-w` directory entries and rebases relative
 * diagnostic paths under the reported directory.
 */
class MakeOutputTracker(
    private val delegate: OutputParser
) : OutputParser {

    /**
     * Holds one entry per open Entering line. A null entry marks a directory that cannot be used
     * as a base, so the matching Leaving still pops the right entry.
     */
    private val dirStack = ArrayDeque<Path?>()

    override fun parseLine(line: String): List<Diagnostic> {
        val match = directoryPattern.matchEntire(line)

        if (match != null) {
            val (action, dir) = match.destructured

            if (action == "Entering") {
                val path = runCatching { Path.of(dir) }.getOrNull()
                // Relative or unparsable directories push null rather than being skipped. This
                // keeps Entering and Leaving paired, and diagnostics in that scope pass through
                // unchanged.
                dirStack.addLast(if (path != null && path.isAbsolute) path else null)
            } else {
                // A Leaving line with no open entry is ignored instead of throwing.
                dirStack.removeLastOrNull()
            }

            return emptyList()
        }

        return rebasePaths(delegate.parseLine(line))
    }

    override fun drain() = rebasePaths(delegate.drain())

    private fun rebasePaths(
        diagnostics: List<Diagnostic>
    ): List<Diagnostic> {
        // Only the innermost directory is applied. An empty stack or a null top returns the list
        // as is.
        val base = dirStack.lastOrNull() ?: return diagnostics

        return diagnostics.map { diagnostic ->
            val diagnosticPath = diagnostic.path ?: return@map diagnostic
            val path = runCatching { Path.of(diagnosticPath) }.getOrNull() ?: return@map diagnostic
            // Example: base /src/lib with path ../inc/a.h becomes /src/inc/a.h.
            if (path.isAbsolute) diagnostic else diagnostic.copy(path = base.resolve(path).normalize().toString())
        }
    }

    companion object {
        // GNU make `-w` brackets the grouped output of each recursive
        // invocation with these lines. The optional bracket covers the inner
        // make's own recursion depth. The leading path characters allow
        // invocations such as `/usr/bin/make` or `gmake`.
        private val directoryPattern = Regex(
            """^[\w./-]*make(?:\[\d+])?: (Entering|Leaving) directory [`'‘](.+)['’]$"""
        )

        // Runs the quoted arguments through the shell with stderr merged into stdout.
        fun buildExecLaunch(args: List<String>): RunLaunch =
            CommandFormatter.shell(
                "exec ${args.joinToString(" ") { CommandFormatter.quote(it) }} 2>&1"
            )
    }
}
