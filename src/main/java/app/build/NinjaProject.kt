package app.build

import com.altatix.projectmodel.nativebuild.NinjaTarget

/** Reads hand-written Ninja projects. */
object NinjaProject {
    private val generatedBy = listOf("# CMAKE generated file", "# This is the build file for project")

    /**
     * A `build.ninja` that a person wrote: not one CMake, Meson or GN generated (those folders
     * belong to the generator's own unit).
     */
    fun hasBuildFile(path: String, files: ProjectFiles): Boolean {
        val head = files.readHead(path, 2048) ?: return false
        val dir = ProjectFiles.parentDir(path)
        if (files.exists(ProjectFiles.join(dir, "CMakeCache.txt")) || files.exists(ProjectFiles.join(dir, "args.gn"))) return false
        return generatedBy.none { head.contains(it) }
    }

    /** The `ninja` arguments of the sync: list every output with the rule that makes it. */
    fun defaultArgs(): List<String> = listOf("-t", "targets", "all")

    /** The `ninja` arguments that print the compilation database. */
    fun compdbArguments(): List<String> = listOf("-t", "compdb")

    /** The outputs of `ninja -t targets all` (`name: rule` lines), or null when [text] is not such a listing. */
    fun parsePlan(text: String): List<NinjaTarget>? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val targets = lines.mapNotNull { line ->
            val at = line.lastIndexOf(": ")
            if (at <= 0 || line.startsWith("ninja:")) null else NinjaTarget(line.substring(0, at), line.substring(at + 2))
        }
        return targets.takeIf { it.isNotEmpty() && it.size == lines.size }
    }
}
