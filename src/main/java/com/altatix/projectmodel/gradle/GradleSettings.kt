package com.altatix.projectmodel.gradle

/**
 * What a Gradle settings script declares, read from its text: the root project's name and the
 * projects it includes. A default instance (no settings file) includes every project.
 */
class GradleSettings(val rootProjectName: String? = null, private val included: Set<String>? = null) {
    /** Whether [projectPath] (e.g. `libs:core`, with or without a leading `:`) is included or is the parent of an included project. */
    fun includes(projectPath: String): Boolean {
        val path = projectPath.removePrefix(":")
        return included == null || included.any { it == path || it.startsWith("$path:") }
    }

    companion object {
        private val ROOT_NAME = Regex("""rootProject\.(?:name\s*=\s*|setName\(\s*)["']([^"']+)["']""")
        private val INCLUDE = Regex("""(?m)^\s*include\b\s*\(?([^)\n]*)""")
        private val QUOTED = Regex("""["']([^"']+)["']""")

        /** Reads `rootProject.name = "x"` and the `include(...)` lists (Groovy or Kotlin DSL) from the script [path]. */
        fun parse(path: String, text: String): GradleSettings {
            val code = text.lines().filterNot { it.trim().startsWith("//") }.joinToString("\n")
            val included = INCLUDE.findAll(code).flatMap { QUOTED.findAll(it.groupValues[1]) }
                .map { it.groupValues[1].removePrefix(":") }.toSet()
            return GradleSettings(ROOT_NAME.find(code)?.groupValues?.get(1), included)
        }
    }
}
