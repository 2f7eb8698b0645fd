package com.altatix.projectmodel.go

/**
 * A `go.mod` (or, with [goWork], a `go.work`) read as its directives: one [Directive] per line of
 * a single-line directive and per line inside a `name ( … )` block, comments dropped.
 */
class GoMod(text: String, goWork: Boolean = false) {
    /** One directive line: its words after the directive name, unquoted, and its 1-based line. */
    data class Directive(val name: String, val words: List<String>, val line: Int)

    private val all: List<Directive> = buildList {
        var block: String? = null
        text.lines().forEachIndexed { index, raw ->
            val line = raw.substringBefore("//").trim()
            if (line.isEmpty()) return@forEachIndexed
            val words = line.split(Regex("\\s+")).map { it.trim('"', '`') }
            when {
                block != null && line == ")" -> block = null
                block != null -> add(Directive(block!!, words, index + 1))
                words.size == 2 && words[1] == "(" -> block = words[0]
                else -> add(Directive(words[0], words.drop(1), index + 1))
            }
        }
    }

    /** The directives called [name] (`module`, `require`, `replace`, `use`…), in file order. */
    fun directives(name: String): List<Directive> = all.filter { it.name == name }

    /** The module path of the `module` line, or null when there is none. */
    fun modulePath(): String? = directives("module").firstOrNull()?.words?.firstOrNull()
}
