package app.build

/** Reads a Buck2 project whose root `.buckconfig` is in [dir]. */
class Buck2Project(private val dir: String) {
    /** What `buck2 build` builds: every target of the root cell. */
    fun buildArguments(files: ProjectFiles): List<String> = listOf("//...")

    companion object {
        /** The outermost `.buckconfig`: the project root, not a cell's inside it. */
        fun isProject(path: String, files: ProjectFiles): Boolean =
            path.substringAfterLast('/') == ".buckconfig" &&
                files.ancestors(ProjectFiles.parentDir(path)).drop(1).none { files.exists(ProjectFiles.join(it, ".buckconfig")) }
    }
}
