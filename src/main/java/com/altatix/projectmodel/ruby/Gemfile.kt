package com.altatix.projectmodel.ruby

/**
 * The gems a Gemfile declares: each `gem` line with its version requirements, the groups it
 * belongs to (from `group:` options and enclosing `group ... do` blocks) and whether it comes
 * from a local `path:`.
 */
class Gemfile(val gems: List<Gem>) {
    /** One `gem` line; [line] is 1-based, [requirement] the version requirements joined by ", ". */
    data class Gem(
        val name: String,
        val line: Int,
        val groups: List<String>,
        val requirement: String?,
        val local: Boolean,
    )

    fun has(name: String): Boolean = gems.any { it.name == name }

    companion object {
        private val gemLine = Regex("""^gem\s*\(?\s*["']([^"']+)["']\s*(.*)$""")
        private val groupBlock = Regex("""^group\s*\(?\s*(.+?)\)?\s+do(\s*\|.*\|)?$""")
        private val blockStart = Regex("""\bdo(\s*\|[^|]*\|)?$""")
        private val symbols = Regex(""":(\w+)|["'](\w+)["']""")
        private val quoted = Regex("""^["']([^"']*)["']$""")
        private val outsideBrackets = Regex(""",(?![^\[]*\])""")

        fun parse(text: String): Gemfile {
            val gems = mutableListOf<Gem>()
            // One entry per open `do` block: the groups it adds, empty for other blocks.
            val blocks = ArrayDeque<List<String>>()
            text.lines().forEachIndexed { index, raw ->
                val line = raw.substringBefore(" #").trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
                if (line == "end") {
                    blocks.removeLastOrNull()
                    return@forEachIndexed
                }
                groupBlock.matchEntire(line)?.let { match ->
                    blocks.addLast(symbols.findAll(match.groupValues[1]).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList())
                    return@forEachIndexed
                }
                gemLine.matchEntire(line)?.let { match ->
                    val args = match.groupValues[2].trimEnd(')').split(outsideBrackets).map { it.trim() }.filter { it.isNotEmpty() }
                    val versions = args.mapNotNull { quoted.matchEntire(it)?.groupValues?.get(1) }
                    val options = args.filter { quoted.matchEntire(it) == null }
                    val ownGroups = options.filter { it.startsWith("group") }
                        .flatMap { option -> symbols.findAll(option.substringAfter(':')).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList() }
                    gems += Gem(
                        name = match.groupValues[1],
                        line = index + 1,
                        groups = blocks.flatten() + ownGroups,
                        requirement = versions.joinToString(", ").ifEmpty { null },
                        local = options.any { it.startsWith("path:") || it.startsWith(":path") },
                    )
                }
                if (blockStart.containsMatchIn(line)) blocks.addLast(emptyList())
            }
            return Gemfile(gems)
        }
    }
}
