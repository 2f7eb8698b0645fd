/*
 * Picks Bazel workspace markers and BUILD files out of a flat list of slash-separated paths,
 * skipping any path under a directory whose name starts with "bazel-" or a dot. Each directory
 * keeps one marker or BUILD file, chosen by its position in the name lists. Results are ordered
 * shallowest first, then lexically, and pairDirsWithBuildFiles also drops BUILD files lying in or
 * under a nested workspace directory.
 */
package app.build

internal object BazelBuildFiles {

    val workspaceMarkers = listOf("MODULE.bazel", "WORKSPACE.bazel", "WORKSPACE", "REPO.bazel")

    val buildFileNames = listOf("BUILD.bazel", "BUILD")

    /**
     * Earlier names in workspaceMarkers win within one directory, so a directory holding both
     * WORKSPACE and MODULE.bazel yields MODULE.bazel.
     */
    fun pickMarkerPerDir(files: List<String>) =
        files.asSequence()
            .filter { isWorkspaceMarker(it) }
            .groupBy { ProjectFiles.parentDir(it) }
            .values
            .map { preferredMarker(it) }
            .sortedWith(compareBy(::pathDepth, ::pathKey))

    fun pairDirsWithBuildFiles(files: List<String>) =
        files.filter { '/' in it && isVisiblePath(it) && it.substringAfterLast('/') in workspaceMarkers }
            .map { ProjectFiles.parentDir(it) }
            .toSet()
            .let { markers -> files.asSequence().filter { isBuildFile(it) }.filter { isOutsideAllPrefixes(markers, it) } }
            .groupBy { ProjectFiles.parentDir(it) }
            .map { (dir, paths) -> dir to paths.minBy { buildFileRank(it) } }
            .sortedWith(compareBy(::pairDepth, ::pairKey))

    fun isVisiblePath(path: String): Boolean {
        if (PathFilter.isExcluded(path)) return false
        // Only directory components are checked, not the file name, so "a/.cache/BUILD" is hidden
        // but ".bazelrc" stays visible.
        return path.split('/').dropLast(1).none { it.startsWith("bazel-") || it.startsWith(".") }
    }

    fun buildLabel(pkg: String, name: String): String =
        "//" + pkg + ":" + name

    private fun isWorkspaceMarker(s: String) = isVisiblePath(s) && s.substringAfterLast('/') in workspaceMarkers

    private fun isBuildFile(s: String) =
        isVisiblePath(s) && s.substringAfterLast('/') in buildFileNames

    private fun pathDepth(s: String): Int = s.count { it == '/' }

    private fun pathKey(s: String): String = s

    private fun pairDepth(pair: Pair<String, String>): Int = pair.first.count { it == '/' }

    private fun pairKey(pair: Pair<String, String>): String = pair.first

    // True when the path's directory lies outside every given prefix directory.
    private fun isOutsideAllPrefixes(prefixes: Set<String>, path: String): Boolean {
        val dir = ProjectFiles.parentDir(path)
        return prefixes.any { dir == it || dir.startsWith(it + "/") }.not()
    }

    private fun preferredMarker(candidates: List<String>) =
        candidates.minBy { workspaceMarkers.indexOf(it.substringAfterLast('/')) }

    private fun buildFileRank(path: String) =
        buildFileNames.indexOf(path.substringAfterLast('/'))
}
