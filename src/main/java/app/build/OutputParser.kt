package app.build

import com.altatix.diagnostic.Diagnostic

/** Reads a tool's output line by line into diagnostics; [drain] gives what is still held at the end. */
interface OutputParser {
    fun parseLine(line: String): List<Diagnostic>

    fun drain(): List<Diagnostic> = emptyList()
}
