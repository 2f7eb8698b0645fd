package app.build

/** Checks on a repository's paths. */
object RepoFileChecks {
    /** Whether [path] lies in a folder that scanners leave out (see [PathFilter]). */
    fun isIgnoredPath(path: String): Boolean = PathFilter.isExcluded(path)
}
