package app.build

import java.nio.file.Path

/** Where the linters' programs are looked up: the caller's folders, then PATH and the usual install folders. */
class LintConfig(private val locator: PathFinder = EnvPathLocator()) {
    fun findExecutable(name: String, dirs: List<Path> = emptyList()): Path? = locator.find(name, dirs)
}
