package app.build

/** Tells a folder that can hold a Python project from one inside an environment or a dependency tree. */
object WorkspaceMatcher {
    private val ignored = setOf("site-packages", "node_modules", "__pycache__", ".tox", ".nox", ".venv", "venv", ".git")

    /** False for [dir] inside an ignored folder or a virtual environment (a `pyvenv.cfg` at or above it). */
    fun matches(dir: String, exists: (String) -> Boolean): Boolean {
        if (dir.split('/').any { it in ignored }) return false
        return generateSequence(dir) { if (it.isEmpty()) null else ProjectFiles.parentDir(it) }
            .none { exists(ProjectFiles.join(it, "pyvenv.cfg")) }
    }
}
