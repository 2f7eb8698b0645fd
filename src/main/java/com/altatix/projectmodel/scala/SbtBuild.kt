package com.altatix.projectmodel.scala

/**
 * The projects a `build.sbt` defines, read from its text. A build that defines no project with
 * `lazy val x = project...` has one, the root, holding the file's own settings.
 */
class SbtBuild(val projects: List<SbtProject>, private val topName: String? = null) {
    /** The project whose base folder is [dir] (`""` for the build's root), or null. */
    fun at(dir: String): SbtProject? =
        projects.firstOrNull { it.dir == dir } ?: if (dir.isEmpty()) SbtProject("", topName) else null

    companion object {
        private val TOP_NAME = Regex("""(?m)^(?:ThisBuild\s*/\s*)?name\s*:=\s*"([^"]+)"""")
        private val PROJECT = Regex("""lazy\s+val\s+(\w+)\s*=\s*\(?\s*project\s*(?:\.in\s*\(|in\s*\(?)\s*file\s*\(\s*"([^"]*)"\s*\)""")
        private val NAME = Regex("""name\s*:=\s*"([^"]+)"""")
        private val DEPENDS_ON = Regex("""\.dependsOn\s*\(([^)]*)\)""")
        private val LIBRARY = Regex("""("[^"]+")\s*(%%%?|%)\s*"([^"]+)"\s*%\s*"([^"]+)"(?:\s*%\s*(\w+|"[^"]+"))?""")

        /** A blank file gives null. A project's name is its `name :=` setting, else its `lazy val`. */
        fun parse(text: String): SbtBuild? {
            if (text.isBlank()) return null
            val defs = PROJECT.findAll(text).toList()
            val topName = TOP_NAME.find(text)?.groupValues?.get(1)
            if (defs.isEmpty()) return SbtBuild(listOf(SbtProject("", topName, topName ?: "root", null, emptyList(), libraries(text, 0))), topName)
            val projects = defs.mapIndexed { i, m ->
                val start = m.range.last + 1
                val body = text.substring(start, defs.getOrNull(i + 1)?.range?.first ?: text.length)
                val dir = m.groupValues[2].trim('.', '/')
                val dependsOn = DEPENDS_ON.findAll(body).flatMap { it.groupValues[1].split(',') }
                    .map { it.substringBefore('%').trim() }.filter { it.isNotEmpty() }.toList()
                SbtProject(
                    dir, NAME.find(body)?.groupValues?.get(1) ?: m.groupValues[1], m.groupValues[1],
                    lineAt(text, m.range.first), dependsOn, libraries(body, lineAt(text, start) - 1),
                )
            }
            return SbtBuild(projects, topName)
        }

        /** The `"org" %% "name" % "version" % Test` dependencies in [body], whose first line is line [offset] + 1 of the file. */
        private fun libraries(body: String, offset: Int): List<ScalaDependency> =
            LIBRARY.findAll(body).map { m ->
                val (group, op, artifact, version, configuration) = m.destructured
                ScalaDependency(
                    "${group.trim('"')}${if (op == "%") ":" else "::"}$artifact", version,
                    configuration.trim('"').ifEmpty { null }, offset + lineAt(body, m.range.first),
                )
            }.toList()

        private fun lineAt(text: String, index: Int): Int = text.substring(0, index).count { it == '\n' } + 1
    }
}

/**
 * One sbt project: its base folder relative to the build, its name when known, its `lazy val` [id]
 * and 1-based [line], the project ids it `dependsOn`, and the libraries its settings add.
 */
data class SbtProject(
    val dir: String,
    val name: String?,
    val id: String = "",
    val line: Int? = null,
    val dependsOn: List<String> = emptyList(),
    val libraries: List<ScalaDependency> = emptyList(),
)
