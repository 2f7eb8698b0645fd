package com.altatix.projectmodel.python

/**
 * PEP 508 requirement strings (`name[extra] >=1.0 ; markers`) and requirements files made of them.
 * Options (`-r`, `-e`, `--index-url`), comments and bare URLs are left out.
 */
object Requirements {
    /** One requirement: [range] is the version specifier as written, null when there is none. */
    data class Requirement(val name: String, val range: String?, val line: Int?, val extras: Set<String>)

    private val pattern = Regex("""^([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)\s*(?:\[([^\]]*)])?\s*(.*)$""")

    fun parse(one: String): Requirement? {
        val text = one.substringBefore(';').trim()
        val match = pattern.matchEntire(text) ?: return null
        val rest = match.groupValues[3].trim()
        // A direct reference ("name @ url") names no version range.
        val range = if (rest.startsWith("@")) null else rest.removePrefix("(").removeSuffix(")").trim().ifEmpty { null }
        if (range != null && range.first() !in "<>=!~") return null
        val extras = match.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return Requirement(match.groupValues[1], range, null, extras)
    }

    /** The requirements of a requirements file, each with its 1-based line. */
    fun parseAll(text: String): List<Requirement> {
        val lines = text.lines()
        val out = mutableListOf<Requirement>()
        var index = 0
        while (index < lines.size) {
            val first = index
            var logical = lines[index]
            // A trailing backslash continues the requirement on the next line.
            while (logical.trimEnd().endsWith("\\") && index + 1 < lines.size) {
                logical = logical.trimEnd().removeSuffix("\\") + " " + lines[++index]
            }
            index++
            val content = logical.replace(Regex("""(^|\s)#.*$"""), "").trim()
            if (content.isEmpty() || content.startsWith("-") || content.contains("://")  && !content.contains("@")) continue
            parse(content)?.let { out += it.copy(line = first + 1) }
        }
        return out
    }
}
