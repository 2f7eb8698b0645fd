package app.build

/** Mill's build files and launcher. */
object MillProject {
    fun buildFiles(): Set<String> = setOf("build.mill", "build.mill.scala", "build.sc")

    /** The absolute path of the project's own `mill` or `millw` script in [dir], or null. */
    fun findLauncher(dir: String, files: ProjectFiles): String? =
        listOf("mill", "millw").map { ProjectFiles.join(dir, it) }.firstOrNull(files::exists)
            ?.let { files.root().resolve(it).toString() }
}
