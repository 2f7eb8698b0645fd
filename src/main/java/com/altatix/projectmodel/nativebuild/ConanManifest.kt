/*
 * Finds the Conan recipe of a dir and picks its package references line by line. In conanfile.txt,
 * [section] headers decide which lines count. In conanfile.py, any line that names a requires
 * keyword has its quoted name/version strings taken. Each reference keeps its 1-based line, and
 * conan.lock is noted only when it exists.
 */
package com.altatix.projectmodel.nativebuild

import app.build.ProjectFiles

/** A Conan recipe (`conanfile.py` or `conanfile.txt`), its lock file and the references it requires. */
class ConanManifest(
    val file: String,
    val lock: String?,
    val dependencies: List<NativeDependency>,
) {
    companion object {
        /** Recipe names, in the order Conan prefers them. */
        val MANIFESTS = listOf("conanfile.py", "conanfile.txt")

        /**
         * Name, slash, then a version up to @, a quote, whitespace, #, a comma, ) or ]. For
         * example, zlib/1.3.1@user/channel gives zlib and 1.3.1.
         */
        private val reference = Regex("""["']?([A-Za-z0-9_.+-]+)/([^@"'\s#,)\]]+)""")

        /** The recipe of [dir], or null when it has none. */
        fun find(dir: String, files: ProjectFiles): ConanManifest? {
            // conanfile.py wins when both exist.
            val file = MANIFESTS.map { ProjectFiles.join(dir, it) }.firstOrNull(files::exists) ?: return null
            // A recipe that exists but cannot be read gives null.
            val text = files.readText(file) ?: return null
            val lock = ProjectFiles.join(dir, "conan.lock").takeIf(files::exists)
            val dependencies = ArrayList<NativeDependency>()
            var section: String? = null
            text.lines().forEachIndexed { i, raw ->
                val line = raw.substringBefore('#').trim()
                if (file.endsWith(".txt")) {
                    // Lines before the first header, and lines in other sections, are ignored.
                    if (line.startsWith("[")) section = line.trim('[', ']')
                    else if (section == "requires" || section == "tool_requires" || section == "build_requires") {
                        // Only the first reference on a .txt line is taken.
                        reference.find(line)?.let { dependencies.add(dependency(it, section, file, i)) }
                    }
                } else if (Regex("""\b(requires|tool_requires|build_requires)\b""").containsMatchIn(line)) {
                    // `requires = "a/1", "b/2"`, `self.requires("a/1")` and `self.tool_requires(...)`.
                    val kind = if ("tool_requires" in line || "build_requires" in line) "tool_requires" else "requires"
                    // The part after the first "requires" is scanned, and every quoted string with
                    // a slash becomes a reference, so one line may yield several. build_requires
                    // is reported as tool_requires.
                    line.substringAfter("requires").let { rest ->
                        Regex("""["']([^"']+/[^"']+)["']""").findAll(rest).forEach { m ->
                            reference.find(m.groupValues[1])?.let { dependencies.add(dependency(it, kind, file, i)) }
                        }
                    }
                }
            }
            return ConanManifest(file, lock, dependencies)
        }

        /**
         * Anything outside the requires section gets " · tool" after its version.
         */
        private fun dependency(m: MatchResult, section: String?, file: String, index: Int) =
            NativeDependency(
                name = m.groupValues[1],
                detail = m.groupValues[2] + if (section == "requires") "" else " · tool",
                file = file,
                line = index + 1,
            )
    }
}
