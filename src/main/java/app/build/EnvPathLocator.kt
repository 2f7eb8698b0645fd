/*
 * Finds an executable by name, searching caller-given directories first, then PATH entries, then
 * default directories from SearchPaths.
 */
package app.build

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class EnvPathLocator(
    private val pathValue: String? = System.getenv("PATH"),
    private val homeDir: Path = Path.of(System.getProperty("user.home")),
    private val environment: Map<String, String> = System.getenv()
) : PathFinder {
    override fun find(names: List<String>, dirs: List<Path>): Path? {
        // An unset PATH becomes empty, and blank segments from doubled or trailing separators are
        // dropped.
        val pathDirs = pathValue
            .orEmpty()
            .split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .map(Path::of)

        // Every name is tried in one directory before moving on, and evaluation stops at the first
        // hit.
        return (dirs + pathDirs + getSearchDirs()).asSequence()
            .flatMap { dir -> names.asSequence().map(dir::resolve) }
            .firstOrNull { path -> Files.isRegularFile(path) && Files.isExecutable(path) }
    }

    private fun getSearchDirs(): List<Path> {
        return SearchPaths.defaultDirs(homeDir, environment)
    }
}
