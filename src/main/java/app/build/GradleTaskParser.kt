/*
 * Turns the console text of Gradle's tasks report into tasks keyed by project path, in order of
 * first appearance. Lines after the first "Tasks runnable from..." header are walked with a
 * cursor: a dash-underlined heading sets the current group, a blank line clears it, and only lines
 * read while a group is set become tasks.
 */
package app.build

import com.altatix.compiler.structure.panel.GradleTask

/**
 * Parses the text output of `gradlew tasks` into a map of project path → its list of
 * tasks.
 */
object GradleTaskParser {
    fun parseTaskList(text: String): Map<String, List<GradleTask>> {
        val lines = text.lineSequence().map { it.trimEnd('\r') }.toList()
        val headerIndex = lines.indexOfFirst {
            val t = it.trim()
            t.startsWith("Tasks runnable from project") || t.startsWith("Tasks runnable from root project")
        }
        // Without that header the text is not a tasks report, so nothing is returned.
        if (headerIndex < 0) return emptyMap()
        val grouped = LinkedHashMap<String, MutableList<GradleTask>>()
        fun isSeparator(s: String): Boolean = s.length >= 3 && s.all { it == '-' }
        fun isIdentifierChar(c: Char): Boolean =
            c.isLetterOrDigit() || c == '_' || c == '.' || c == '-'

        // Splits at the first " - " into name and trimmed description; names with an empty colon
        // segment, like ":app" or "a::b", are rejected.
        fun parseTaskLine(line: String): Pair<String, String?>? {
            val firstSep = line.indexOf(" - ")
            val namePart = if (firstSep >= 0) line.substring(0, firstSep) else line
            val desc = if (firstSep >= 0) line.substring(firstSep + " - ".length).trim() else null
            val segs = namePart.split(':')
            if (segs.any { it.isEmpty() || !it.all(::isIdentifierChar) }) return null
            return namePart to desc
        }

        var currentGroup: String? = null

        var idx = headerIndex + 1
        while (idx < lines.size) {
            val line = lines[idx]
            val nextLine = lines.getOrNull(idx + 1)?.trim().orEmpty()

            if (line.startsWith("BUILD ") || line.startsWith("To see ")) break

            // "Build tasks" over "-----" sets group "build"; a heading without the " tasks" suffix
            // sets no group, so its lines are skipped.
            if (line.isNotBlank() && isSeparator(nextLine) && !isSeparator(line.trim())) {
                val trimmed = line.trim()
                currentGroup = if (trimmed.endsWith(" tasks")) trimmed.removeSuffix(" tasks") else null
                currentGroup = currentGroup?.lowercase()
                // skips the separator line too
                idx += 2
                continue
            }

            if (line.isBlank()) {
                currentGroup = null
                idx += 1
                continue
            }

            val group = currentGroup
            if (group != null) {
                val parsed = parseTaskLine(line.trim())
                if (parsed != null) {
                    val (name, desc) = parsed
                    // "app:lib:assemble" is filed under ":app:lib" as task "assemble"; a name
                    // without a colon goes to root ":".
                    val projectPath = if (name.contains(':')) ":" + name.substringBeforeLast(':') else ":"
                    grouped.getOrPut(projectPath) { mutableListOf() }.add(
                        GradleTask(
                            name = name.substringAfterLast(':'),
                            group = group,
                            description = desc?.takeIf { it.isNotEmpty() },
                        ),
                    )
                }
            }
            idx += 1
        }

        return grouped
    }
}
