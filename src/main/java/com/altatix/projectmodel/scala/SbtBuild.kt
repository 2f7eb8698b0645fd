package com.altatix.projectmodel.scala

/** The projects a `build.sbt` defines, read from its text. */
class SbtBuild(private val projects: List<SbtProject>) {
    /** The project whose base folder is [dir] (`""` for the build's root), or null. */
    fun at(dir: String): SbtProject? = projects.firstOrNull { it.dir == dir }

    companion object {
        private val TOP_NAME = Regex("""(?m)^(?:ThisBuild\s*/\s*)?name\s*:=\s*"([^"]+)"""")
        private val PROJECT = Regex("""lazy\s+val\s+(\w+)\s*=\s*\(?\s*project\s*(?:\.in\s*\(|in\s*\(?)\s*file\s*\(\s*"([^"]*)"\s*\)""")
        private val NAME = Regex("""name\s*:=\s*"([^"]+)"""")

        /** A blank file gives null. A project's name is its `name :=` setting, else its `lazy val`. */
        fun parse(text: String): SbtBuild? {
            if (text.isBlank()) return null
            val defs = PROJECT.findAll(text).toList()
            val projects = defs.mapIndexed { i, m ->
                val body = text.substring(m.range.last + 1, defs.getOrNull(i + 1)?.range?.first ?: text.length)
                val dir = m.groupValues[2].trim('.', '/')
                SbtProject(dir, NAME.find(body)?.groupValues?.get(1) ?: m.groupValues[1])
            }
            val root = projects.firstOrNull { it.dir.isEmpty() }
                ?: SbtProject("", TOP_NAME.find(text)?.groupValues?.get(1))
            return SbtBuild(listOf(root) + projects.filter { it !== root })
        }
    }
}

/** One sbt project: its base folder relative to the build, and its name when known. */
data class SbtProject(val dir: String, val name: String?)
