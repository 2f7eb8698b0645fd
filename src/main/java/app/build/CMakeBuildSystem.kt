/*
 * Finds CMake projects and builds them. discoverUnits accepts a root only when
 * CMakeProbe.isProject agrees, and names the unit after its directory. createLaunch asks a
 * CMakeProbe for the presets and an existing build tree, then tries three launches in order: build
 * that tree, configure with the first configure preset and build its path, or configure into
 * `build/` and build that. The environment map defaults to the process environment and feeds both
 * the preset lookup and the vcpkg lookup.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/**
 * A [Tool] for CMake projects: discovered on `CMakeLists.txt`, checked by
 * building an existing build tree, the first configure preset, or a freshly
 * configured `build/` directory.
 */
internal class CMakeBuildSystem(
    private val environment: Map<String, String> = System.getenv(),
) : Tool {
    override val id = "cmake"
    override val label = "CMake"
    override val installHint = "brew install cmake"
    override val extensions = setOf("CMakeLists.txt")
    override val icon = id

    override fun discoverUnits(
        root: String,
        files: ProjectFiles,
    ): List<BuildUnit> {
        if (!CMakeProbe.isProject(root, files)) return emptyList()
        val dir = ProjectFiles.parentDir(root)
        // When the directory's leaf name is empty, the project's root name is used instead.
        val name = dir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, dir, root, name))
    }

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        locator: PathFinder,
    ): LaunchConfig {
        // If the locator finds no cmake, the bare command name is used.
        val cmake = locator.find("cmake")?.toString() ?: "cmake"
        val probe = CMakeProbe(unit.dir)
        val presets = probe.presets(files, environment)
        val targetDir = probe.buildTree(files, presets)
        // Only the first configure preset is considered, and only when no build tree was found.
        val preset = presets.configure.firstOrNull()
        val launch =
            when {
                // An existing build tree is built as is.
                targetDir != null -> RunLaunch(executable = cmake, args = listOf("--build", targetDir.path))

                // The preset's configure commands come first, then a build of the preset's path,
                // joined by CommandFormatter into a single launch.
                preset != null ->
                    CommandFormatter.format(
                        probe.presetArgs(cmake, preset) + listOf(listOf(cmake, "--build", preset.path)),
                    )

                // No presets: configure into `build/`, then build it.
                else ->
                    CommandFormatter.format(
                        probe.cacheArgs(cmake, debug = true, probe.cacheArgs(files, VcpkgLocator.findVcpkgRoot(environment, locator), environment)) +
                            listOf(listOf(cmake, "--build", "build")),
                    )
            }
        return LaunchConfig(
            launch = launch,
            provider = ::CMakeOutputParser,
        )
    }
}
