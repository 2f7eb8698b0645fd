package app.build

import java.nio.file.Path

/** Paths of a folder's projects. */
object ProjectPaths {
    private val GRADLE_FILES = setOf(
        "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "gradle.properties", "libs.versions.toml",
    )

    /** The Gradle build files of the project in [dir] of the folder [root]: its scripts, settings, properties and version catalog among [files]. */
    fun buildFiles(root: Path, files: List<String>, dir: String): List<String> {
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        return files.filter { it.startsWith(prefix) && it.substringAfterLast('/') in GRADLE_FILES && !PathFilter.isExcluded(it) }.sorted()
    }
}
