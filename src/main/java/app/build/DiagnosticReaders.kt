package app.build

import com.altatix.diagnostic.Diagnostic

/** Joins output parsers: several readers over one output, or a reader with a sink that also sees every line. */
object DiagnosticReaders {
    /**
     * Every line goes to each of [parsers] in order. A problem two of them read the same way is
     * reported once.
     */
    fun combine(vararg parsers: OutputParser): OutputParser = object : OutputParser {
        override fun parseLine(line: String): List<Diagnostic> = parsers.flatMap { it.parseLine(line) }.distinct()

        override fun drain(): List<Diagnostic> = parsers.flatMap { it.drain() }.distinct()
    }

    /** [parser]'s diagnostics, with every line also handed to [sink], whose own results are dropped. */
    fun createReader(parser: OutputParser, sink: OutputParser): OutputParser = object : OutputParser {
        override fun parseLine(line: String): List<Diagnostic> {
            sink.parseLine(line)
            return parser.parseLine(line)
        }

        override fun drain(): List<Diagnostic> {
            sink.drain()
            return parser.drain()
        }
    }
}
