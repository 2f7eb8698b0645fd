package app.build

/**
 * An Autotools project in [dir], configured out of tree in its `build/` folder: bootstrapped
 * (autogen.sh, bootstrap or autoreconf) when it has no `configure` script, then configured there.
 */
class AutotoolsProject(private val dir: String) {
    /** The `make` arguments that build the configured folder. */
    fun buildCommands(): List<String> = listOf("-C", BUILD_DIR)

    fun isConfigured(files: ProjectFiles): Boolean = files.exists(ProjectFiles.join(dir, "$BUILD_DIR/Makefile"))

    /** The bootstrap command when there is no `configure` script yet, else null. */
    fun bootstrapScript(files: ProjectFiles): List<String>? {
        if (files.exists(ProjectFiles.join(dir, "configure"))) return null
        return listOf("autogen.sh", "bootstrap", "bootstrap.sh").firstOrNull { files.exists(ProjectFiles.join(dir, it)) }
            ?.let { listOf("./$it") } ?: listOf("autoreconf", "-fi")
    }

    /** Configures the project in `build/`; the shell stays in that folder afterwards. */
    fun configureCommands(files: ProjectFiles): List<List<String>> =
        listOf(listOf("mkdir", "-p", BUILD_DIR), listOf("cd", BUILD_DIR), listOf("../configure"))

    /** The project has its `configure` script, and only the build folder is missing. */
    fun isBuildFolderMissing(files: ProjectFiles): Boolean =
        files.exists(ProjectFiles.join(dir, "configure")) && !isConfigured(files)

    object Defaults {
        private val AC_INIT = Regex("""(?m)^\s*AC_INIT\b""")

        fun defaultOutputs(): Set<String> = setOf("configure.ac", "configure.in")

        /** A `configure.ac` (or `configure.in`) that calls `AC_INIT`. */
        fun isProject(path: String, files: ProjectFiles): Boolean =
            path.substringAfterLast('/') in defaultOutputs() && files.readText(path)?.let { AC_INIT.containsMatchIn(it) } == true
    }

    private companion object {
        const val BUILD_DIR = "build"
    }
}
