package app.build

import com.altatix.projectmodel.nativebuild.MesonBuild
import java.nio.file.Files

/** Reads a Meson project in [dir]: its configured build folders. */
class MesonProject(private val dir: String) {
    /** The configured build folder to compile: `builddir`, then `build`, then the first other one. */
    fun load(files: ProjectFiles): MesonBuild? {
        val builds = files.listFiles(dir).filter { it.endsWith("/meson-private/coredata.dat") }
            .map { it.removeSuffix("/meson-private/coredata.dat") }
            .filter { '/' !in it }
        val name = builds.firstOrNull { it == "builddir" } ?: builds.firstOrNull { it == "build" } ?: builds.firstOrNull() ?: return null
        val coredata = files.root().resolve(ProjectFiles.join(dir, "$name/meson-private/coredata.dat"))
        return MesonBuild(name, runCatching { Files.getLastModifiedTime(coredata).toMillis() }.getOrDefault(0L))
    }

    companion object {
        private val PROJECT_CALL = Regex("""(?m)^\s*project\s*\(""")

        /** A `meson.build` that calls `project()`; the subdir files it includes do not. */
        fun isProjectRoot(path: String, files: ProjectFiles): Boolean =
            files.readText(path)?.let { PROJECT_CALL.containsMatchIn(it) } == true

        /** Configures the project into `builddir`. */
        fun setupCommand(meson: String): List<String> = listOf(meson, "setup", "builddir")
    }
}
