package app.build

/** Paths that the build panels and scanners leave out: version-control, tool and output folders. */
object PathFilter {
    private val EXCLUDED_DIRS = setOf("node_modules", "build", "target", "out", "dist", "__pycache__", "venv")

    /** Whether a project-relative [path] lies in a hidden folder (`.git`, `.gradle`...), an output or dependency folder, or a `bazel-*` link. */
    fun isExcluded(path: String): Boolean =
        ProjectFiles.normalize(path).split('/').dropLast(1).any { it.startsWith(".") || it in EXCLUDED_DIRS || it.startsWith("bazel-") }
}
