package app.build

/** Reads Python's INI-style settings files (`mypy.ini`, `setup.cfg`, `tox.ini`). */
object IniParser {
    class Ini(private val values: Map<String, Map<String, String>>) {
        /** Section name to its keys and values. */
        fun sections(): Map<String, Map<String, String>> = values
    }

    /** Text with no section gives null. Continuation lines join the key before them. */
    fun parse(text: String): Ini? {
        val sections = linkedMapOf<String, MutableMap<String, String>>()
        var section: MutableMap<String, String>? = null
        var key: String? = null
        for (raw in text.lines()) {
            val line = raw.trimEnd()
            if (line.isBlank() || line.trimStart().startsWith("#") || line.trimStart().startsWith(";")) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                section = sections.getOrPut(line.substring(1, line.length - 1).trim()) { linkedMapOf() }
                key = null
            } else if (raw.first().isWhitespace() && key != null && section != null) {
                section[key] = (section[key].orEmpty() + "\n" + line.trim()).trim()
            } else if (section != null) {
                val at = line.indexOfAny(charArrayOf('=', ':')).takeIf { it > 0 } ?: continue
                key = line.substring(0, at).trim()
                section[key] = line.substring(at + 1).trim()
            }
        }
        return if (sections.isEmpty()) null else Ini(sections)
    }
}
