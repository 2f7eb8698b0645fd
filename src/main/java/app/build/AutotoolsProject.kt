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

    /** A program a `Makefile.am` declares (`bin_PROGRAMS = foo`): [path] is where the build makes it, from the project dir. */
    data class Program(val path: String, val name: String, val kind: String, val file: String, val line: Int)

    /** The build folder from the root. */
    fun buildDirPath(): String = ProjectFiles.join(dir, BUILD_DIR)

    fun hasConfigureScript(files: ProjectFiles): Boolean = files.exists(ProjectFiles.join(dir, "configure"))

    fun hasConfigureAc(files: ProjectFiles): Boolean = Defaults.configureInputs().any { files.exists(ProjectFiles.join(dir, it)) }

    /** Every `Makefile.am` of the project, from the root. */
    fun autotoolsFiles(files: ProjectFiles): List<String> =
        files.listFiles(dir).filter { it.substringAfterLast('/') == "Makefile.am" }.map { ProjectFiles.join(dir, it) }

    /** The programs of every `Makefile.am`, placed in the build folder's mirror of its source folder. */
    fun programs(files: ProjectFiles): List<Program> = autotoolsFiles(files).flatMap { file ->
        val lines = files.readText(file)?.lines() ?: emptyList()
        val sub = ProjectFiles.parentDir(file.removePrefix(dir).trimStart('/'))
        lines.flatMapIndexed { i, line ->
            val m = PROGRAMS.find(line) ?: return@flatMapIndexed emptyList()
            // A value ending in a backslash goes on over the next line.
            val parts = mutableListOf(m.groupValues[2])
            var j = i
            while (parts.last().trimEnd().endsWith("\\") && ++j < lines.size) parts.add(lines[j])
            val value = parts.joinToString(" ") { it.trimEnd().trimEnd('\\') }
            value.split(' ', '\t').filter { it.isNotBlank() && '$' !in it }.map { name ->
                Program(ProjectFiles.join(ProjectFiles.join(BUILD_DIR, sub), name), name, m.groupValues[1], file, i + 1)
            }
        }
    }

    object Defaults {
        private val AC_INIT = Regex("""(?m)^\s*AC_INIT\b""")

        /** Files beside `configure.ac` whose presence changes the tasks: the configure script and the bootstrap scripts. */
        fun manifestNames(): List<String> = listOf("configure", "autogen.sh", "bootstrap", "bootstrap.sh") + configureInputs()

        fun configureInputs(): Set<String> = setOf("configure.ac", "configure.in")

        /** A `configure.ac` (or `configure.in`) that calls `AC_INIT`. */
        fun isProject(path: String, files: ProjectFiles): Boolean =
            path.substringAfterLast('/') in configureInputs() && files.readText(path)?.let { AC_INIT.containsMatchIn(it) } == true
    }

    private companion object {
        val PROGRAMS = Regex("""^(\w+)_PROGRAMS\s*\+?=\s*(.*)$""")
        const val BUILD_DIR = "build"
    }
}
