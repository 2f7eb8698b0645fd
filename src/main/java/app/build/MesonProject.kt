package app.build

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.MesonBuild
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.nio.file.Files

/** Reads a Meson project in [dir]: its configured build folders. */
class MesonProject(private val dir: String) {
    /** The configured build folder to compile: `builddir`, then `build`, then the first other one. */
    fun load(files: ProjectFiles): MesonBuild? {
        val builds = builds(files)
        return builds.firstOrNull { it.name == "builddir" } ?: builds.firstOrNull { it.name == "build" } ?: builds.firstOrNull()
    }

    /**
     * Every configured build folder: a direct subfolder holding `meson-private/coredata.dat`, read
     * from the disk, as build folders are often left out of a project's listing.
     */
    fun builds(files: ProjectFiles): List<MesonBuild> =
        runCatching { Files.list(files.root().resolve(dir)).use { it.toList() } }.getOrDefault(emptyList())
            .mapNotNull { folder ->
                val coredata = folder.resolve("meson-private/coredata.dat")
                if (!Files.isRegularFile(coredata)) null
                else MesonBuild(folder.fileName.toString(), runCatching { Files.getLastModifiedTime(coredata).toMillis() }.getOrDefault(0L))
            }
            .sortedBy { it.name }

    /** The introspection files of [build] that the panel reads. */
    fun manifestFiles(build: MesonBuild): List<String> =
        INTRO.map { ProjectFiles.join(dir, "${build.name}/meson-info/$it") }

    /** A target of a build folder: [spec] names it for `meson compile`, [output] is its first file from the project dir. */
    data class Target(val id: String, val name: String, val type: String?, val file: String?, val spec: String, val output: String?)

    data class Test(val name: String, val suites: List<String>)

    /** The targets `meson introspect` wrote for [build], with the `meson.build` that defines each. */
    fun targets(files: ProjectFiles, build: MesonBuild): List<Target> =
        intro(files, build, "intro-targets.json").map { t ->
            val name = t.path("name").asString("")
            val type = t.path("type").asString("").ifEmpty { null }
            val definedIn = relative(files, t.path("defined_in").asString(""))
            val at = ProjectFiles.parentDir(definedIn)
            Target(
                id = t.path("id").asString(name),
                name = name,
                type = type,
                file = definedIn.ifEmpty { null }?.let { ProjectFiles.join(dir, it) },
                spec = ProjectFiles.join(at, name) + (type?.let { ":" + it.replace(' ', '_') } ?: ""),
                output = t.path("filename").path(0).asString("").ifEmpty { null }?.let { relative(files, it) },
            )
        }

    /** The tests `meson introspect` wrote for [build]. */
    fun tests(files: ProjectFiles, build: MesonBuild): List<Test> =
        intro(files, build, "intro-tests.json").map { t -> Test(t.path("name").asString(""), t.path("suite").values().map { it.asString() }) }

    private fun intro(files: ProjectFiles, build: MesonBuild, name: String): List<JsonNode> =
        files.readText(ProjectFiles.join(dir, "${build.name}/meson-info/$name"))
            ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }?.values()?.toList() ?: emptyList()

    /** An absolute path Meson wrote, from the project dir when it lies inside it. */
    private fun relative(files: ProjectFiles, absolute: String): String {
        val base = files.root().resolve(dir).let { runCatching { it.toRealPath() }.getOrDefault(it.toAbsolutePath().normalize()) }
        val path = runCatching { Path.of(absolute).toRealPath() }.getOrDefault(Path.of(absolute))
        return if (path.startsWith(base)) base.relativize(path).toString().replace('\\', '/') else absolute
    }

    companion object {
        private val PROJECT_CALL = Regex("""(?m)^\s*project\s*\(""")

        /** A `meson.build` that calls `project()`; the subdir files it includes do not. */
        fun isProjectRoot(path: String, files: ProjectFiles): Boolean =
            files.readText(path)?.let { PROJECT_CALL.containsMatchIn(it) } == true

        /** Configures the project into `builddir`. */
        fun setupCommand(meson: String): List<String> = listOf(meson, "setup", "builddir")

        /** Configures [build] again with the options it was set up with. */
        fun reconfigureCommand(meson: String, build: MesonBuild): List<String>? = listOf(meson, "setup", "--reconfigure", build.name)

        /** Option files whose change calls for a new setup. */
        fun optionFileNames(): Set<String> = setOf("meson_options.txt", "meson.options")

        private val INTRO = listOf("intro-targets.json", "intro-tests.json")
    }
}
