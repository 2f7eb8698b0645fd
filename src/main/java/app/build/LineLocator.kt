package app.build

import com.altatix.projectmodel.TomlTree

/** Finds where a key is declared in a TOML manifest such as `Cargo.toml`. */
object LineLocator {
    /**
     * The 1-based line of [key] in the table [sectionPath]: its `key = …` line, its own
     * `[section.key]` header, or its first dotted `key.x = …` line. Null when the manifest does not declare it.
     */
    fun findLine(lines: List<String>, sectionPath: List<String>, key: String): Int? {
        val tree = TomlTree.parse(lines.joinToString("\n")) ?: return null
        return tree.lineOf(sectionPath, key)
            ?: tree.table(sectionPath + key)?.line
            ?: tree.entries(sectionPath + key).firstOrNull()?.line
            // An empty array (`key = []`) has no entry in the tree: its line is found by its text.
            ?: tree.table(sectionPath)?.let { table ->
                val assignment = Regex("""^\s*["']?${Regex.escape(key)}["']?\s*=""")
                (table.line until table.end).firstOrNull { assignment.containsMatchIn(lines[it]) }?.plus(1)
            }
    }
}
