package app.build

/** Reads hand-written Ninja projects. */
object CompilerFlags {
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
}
