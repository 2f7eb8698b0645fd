package app.build

import java.nio.file.Files
import java.nio.file.Path

/** The nearest folder above a file, within [root], that holds a Python project's or Ruff's settings; else [root]. */
object ProjectRootFinder {
    private val markers = listOf("pyproject.toml", "ruff.toml", ".ruff.toml", "setup.cfg", "setup.py")

    fun find(root: Path, file: Path): Path =
        generateSequence(file.parent) { it.parent }
            .takeWhile { it.startsWith(root) }
            .firstOrNull { dir -> markers.any { Files.isRegularFile(dir.resolve(it)) } }
            ?: root
}
