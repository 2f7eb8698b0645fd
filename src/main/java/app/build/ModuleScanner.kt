/*
 * Finds Gradle modules in a list of repository-relative file paths, optionally scoped to the
 * subdirectory `dir`. It reads the settings script and version catalog under that directory, then
 * keeps each directory holding a build script that is not buildSrc or a nested build and that the
 * settings include. For each kept module it parses a build script to produce its runs. Every file
 * read goes through readScriptFile.
 */
package app.build

import com.altatix.client.response.StructureModuleResponse
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleSettings
import java.nio.file.Files
import java.nio.file.Path

object ModuleScanner {
    private val settingsFileNames = setOf("settings.gradle", "settings.gradle.kts")
    private val buildFileNames = setOf("build.gradle", "build.gradle.kts")

    fun findModules(root: Path, paths: List<String>, dir: String): List<StructureModuleResponse> {
        // With dir "app", "app/core/build.gradle" is kept and then becomes "core/build.gradle",
        // while "application/x" is dropped because of the trailing slash.
        val scopedPaths = if (dir.isEmpty()) paths else paths.filter { it.startsWith("$dir/") }
        val relativePaths = scopedPaths.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        // A settings file below the top level marks its directory as a separate nested build.
        val includedProjects = relativePaths
            .filter { it.substringAfterLast('/') in settingsFileNames && '/' in it }
            .map { it.substringBeforeLast('/') }
            .toSet()
        // Takes the first top-level settings file in list order; without one, a default
        // GradleSettings is used.
        val settingsFileName = relativePaths
            .firstOrNull { it in settingsFileNames }
        val settings = settingsFileName
            ?.let { name -> readScriptFile(root, dir, name)?.let { GradleSettings.parse(name, it) } }
            ?: GradleSettings()
        val versionCatalog = CatalogParser.parse(
            readScriptFile(root, dir, "gradle/libs.versions.toml"),
        )

        return relativePaths
            .asSequence()
            .filter(::isBuildScriptPath)
            .map(::parentDirectory)
            .distinct()
            .filterNot { isInsideIncludedProject(it, includedProjects) }
            .filter { isIncludedModule(settings, it) }
            .sorted()
            .take(400)
            .map { modulePath ->
                var parsedModule: GradleScript? = null
                // The first script that both reads and parses wins; if none does, an empty
                // GradleScript is used.
                for (name in buildFileNames) {
                    val script = readScriptFile(root, dir, "$modulePath/$name") ?: continue
                    GradleScriptParser.parse(name, script)?.let {
                        parsedModule = it
                        break
                    }
                }
                val module = parsedModule ?: GradleScript()
                // For example, "core/api" gives path ":core:api" and name "api", and the directory
                // is prefixed with dir again.
                StructureModuleResponse(
                    ":${modulePath.replace('/', ':')}",
                    modulePath.substringAfterLast('/'),
                    if (dir.isEmpty()) modulePath else "$dir/$modulePath",
                    module.runs(versionCatalog),
                )
            }
            .toList()
    }

    private fun readScriptFile(root: Path, dir: String, name: String): String? = try {
        val file = root.resolve(if (dir.isEmpty()) name else "$dir/$name").normalize()
        // Normalizing before startsWith(root) drops names whose ".." segments lead outside root;
        // files over 256 KiB or failing to read give null.
        if (file.startsWith(root) && Files.isRegularFile(file) && Files.size(file) <= 256 * 1024) {
            Files.readString(file)
        } else {
            null
        }
    } catch (error: Exception) {
        null
    }

    // True for buildSrc modules and for modules nested inside a directory that has its own settings file.
    private fun isInsideIncludedProject(modulePath: String, includedProjects: Set<String>): Boolean {
        val segments = modulePath.split('/')
        if ("buildSrc" in segments) return true
        // For "a/b/c" this checks "a", "a/b" and "a/b/c".
        return segments.indices.any { size ->
            segments.take(size + 1).joinToString("/") in includedProjects
        }
    }

    /**
     * Requiring '/' skips a top-level build script, so the root project is never returned as a
     * module.
     */
    private fun isBuildScriptPath(path: String): Boolean =
        path.substringAfterLast('/') in buildFileNames && '/' in path

    private fun parentDirectory(path: String): String = path.substringBeforeLast('/')

    private fun isIncludedModule(settings: GradleSettings, modulePath: String): Boolean =
        settings.includes(modulePath.replace('/', ':'))
}
