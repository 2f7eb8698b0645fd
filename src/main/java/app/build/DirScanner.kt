package app.build

import java.nio.file.Files
import java.nio.file.Path

/** Finds the git repositories of a folder: the folder itself and its subfolders that hold a `.git`. */
class DirScanner {
    /** The repository folders among [root] (`""`) and the folders of [files], relative to [root]. */
    fun repositories(root: Path, files: List<String>): List<String> =
        files.map { ProjectFiles.parentDir(it) }.toSet()
            .flatMapTo(sortedSetOf("")) { ancestors(it).toList() }
            .filter { isRepository(root, it) }

    /** The repository holding the folder [dir]: the nearest of [dir] and its parents up to [root], or null. */
    fun repositoryFor(root: Path, dir: String): String? =
        ancestors(ProjectFiles.normalize(dir)).firstOrNull { isRepository(root, it) }

    private fun ancestors(dir: String): Sequence<String> =
        generateSequence(dir) { if (it.isEmpty()) null else ProjectFiles.parentDir(it) }

    private fun isRepository(root: Path, dir: String): Boolean = Files.exists(root.resolve(dir).resolve(".git"))
}
