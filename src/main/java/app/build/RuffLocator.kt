package app.build

import java.nio.file.Path

/** Finds the Ruff program for a project: its own environment's first, or PATH's first when [preferPath] is set. */
object RuffLocator {
    fun find(projectRoot: Path, config: LintConfig, preferPath: Boolean): Path? {
        val projectDirs = listOf(".venv/bin", "venv/bin", "env/bin").map { projectRoot.resolve(it) }
        return if (preferPath) {
            config.findExecutable("ruff") ?: config.findExecutable("ruff", projectDirs)
        } else {
            config.findExecutable("ruff", projectDirs)
        }
    }
}
