package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Feeds output that arrives in chunks to [parser] one whole line at a time. A chunk's last line
 * without its newline is held until the next chunk or [flush].
 */
class LogBuffer(private val parser: OutputParser) {
    private val partial = StringBuilder()

    /** The diagnostics of the lines [text] completes. */
    fun append(text: String): List<Diagnostic> {
        partial.append(text)
        val end = partial.lastIndexOf("\n")
        if (end < 0) return emptyList()
        val lines = partial.substring(0, end).split('\n')
        partial.delete(0, end + 1)
        return lines.flatMap { parser.parseLine(it.removeSuffix("\r")) }
    }

    /** Parses the held partial line, then takes what the parser still holds. */
    fun flush(): List<Diagnostic> {
        val rest = partial.toString().removeSuffix("\r")
        partial.setLength(0)
        return (if (rest.isEmpty()) emptyList() else parser.parseLine(rest)) + parser.drain()
    }
}
