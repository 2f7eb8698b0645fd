package com.altatix.projectmodel.lua

/**
 * A LuaRocks `.rockspec`, read from its `package = "name"` line and its tables: the test type,
 * the programs `build.install.bin` installs, the Lua modules `build.modules` maps to files, and the
 * (test) dependencies with their lines.
 */
class Rockspec(
    val name: String?,
    val testType: String? = null,
    val programs: Map<String, String> = emptyMap(),
    val modules: Map<String, String> = emptyMap(),
    val dependencies: List<Dependency> = emptyList(),
) {
    /** One `"name constraint"` entry of `dependencies` or, with [test], of `test_dependencies`. */
    data class Dependency(val name: String, val constraint: String?, val test: Boolean, val line: Int?)

    companion object {
        private val PACKAGE = Regex("""(?m)^\s*package\s*=\s*["']([^"']+)["']""")
        private val STRING = Regex("""["']([^"']*)["']""")
        private val ASSIGNED = Regex("""(?:\[\s*["']([^"']+)["']\s*]|([A-Za-z_][\w.]*))\s*=\s*["']([^"']*)["']""")

        /** Text with no `package` field is not a rockspec and gives null. */
        fun parse(text: String): Rockspec? {
            val name = PACKAGE.find(text)?.groupValues?.get(1) ?: return null
            // Comments are dropped up to the line end, so offsets still give the right lines.
            val code = text.replace(Regex("--[^\n]*"), "")
            val build = table(code, "build", code.indices)
            val bin = build?.let { table(code, "install", it) }?.let { table(code, "bin", it) }
            fun dependencies(key: String, test: Boolean) = table(code, key, code.indices)?.let { range ->
                STRING.findAll(code, range.first).takeWhile { it.range.last <= range.last }.map { match ->
                    val words = match.groupValues[1].trim().split(Regex("\\s+"), limit = 2)
                    Dependency(words[0], words.getOrNull(1), test, code.lineAt(match.range.first))
                }.toList()
            }.orEmpty()
            return Rockspec(
                name = name,
                testType = table(code, "test", code.indices)?.let { Regex("""\btype\s*=\s*["']([^"']+)["']""").find(code.substring(it))?.groupValues?.get(1) },
                programs = bin?.let { range ->
                    val body = code.substring(range)
                    // `name = "path"` entries, then bare `"path"` entries named after their file.
                    val named = ASSIGNED.findAll(body).associate { (it.groupValues[1].ifEmpty { it.groupValues[2] }) to it.groupValues[3] }
                    named + STRING.findAll(ASSIGNED.replace(body, "")).associate { it.groupValues[1].substringAfterLast('/').removeSuffix(".lua") to it.groupValues[1] }
                }.orEmpty(),
                modules = build?.let { table(code, "modules", it) }
                    ?.let { range -> ASSIGNED.findAll(code.substring(range)).associate { (it.groupValues[1].ifEmpty { it.groupValues[2] }) to it.groupValues[3] } }
                    .orEmpty(),
                dependencies = dependencies("dependencies", false) + dependencies("test_dependencies", true),
            )
        }

        /** The inside of the first `key = { … }` table within [within], or null when there is none. */
        private fun table(code: String, key: String, within: IntRange): IntRange? {
            val open = Regex("""(?<![\w.])$key\s*=\s*\{""").find(code.substring(0, within.last + 1), within.first) ?: return null
            var depth = 1
            var i = open.range.last + 1
            while (i <= within.last && depth > 0) {
                when (code[i]) {
                    '{' -> depth++
                    '}' -> depth--
                    '"', '\'' -> i = code.indexOf(code[i], i + 1).takeIf { it >= 0 } ?: within.last
                }
                i++
            }
            return open.range.last + 1 until i - 1
        }

        private fun String.lineAt(offset: Int): Int = 1 + (0 until offset).count { this[it] == '\n' }
    }
}
