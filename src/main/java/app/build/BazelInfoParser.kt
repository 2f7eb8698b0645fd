package app.build

/**
 * Parser for the output of `bazel info`.
 */
object BazelInfoParser {
    /** The fixed list of `bazel info` keys, in order. */
    val infoKeys: List<String> = listOf("info", "execution_root", "output_base", "workspace", "release")

    /**
     * Parse `bazel info` stdout into a key -> value map. A line is read as `<key>: <value>`; lines whose
     * key is empty or contains whitespace are skipped.
     */
    fun parseInfo(text: String): Map<String, String> = buildMap {
        for (line in text.lineSequence()) {
            // Only the first ": " splits the line, so values may contain ": ". A line starting
            // with ": " has no key.
            val sep = line.indexOf(": ").takeIf { it > 0 } ?: continue
            val key = line.substring(0, sep).trim()
            if (key.isEmpty() || key.any { it.isWhitespace() }) continue
            // A repeated key keeps the last value.
            put(key, line.substring(sep + 2).trim())
        }
    }
}
