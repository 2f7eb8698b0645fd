/*
 * Each makefile that MakefileParser accepts becomes one build unit, named after its directory. Its
 * launch runs the make tool that MakefileParser picks, with `-w`, and its output is read by a
 * CMakeOutputParser wrapped in MakeOutputTracker.
 */
package app.build

import com.altatix.compiler.BuildUnit

// Make projects build with `make -w`.
internal class MakeSystem : Tool {
    override val id = "make"
    override val label = "Make"
    override val icon = id
    override val extensions = MakefileParser.manifestNames()
    override val installHint = "xcode-select --install"

    // Only a manifest MakefileParser accepts becomes a unit.
    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        if (!MakefileParser.isBuildable(path, files)) return emptyList()
        val manifestDir = ProjectFiles.parentDir(path)
        // For "libs/core/Makefile" the name is "core"; a manifest at the root has an empty
        // directory and takes `files.rootName()`.
        val name = manifestDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, manifestDir, path, name))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig {
        // The lambda tells MakefileParser whether a candidate tool name is found on the path.
        val tool = MakefileParser.makeTool(unit.manifest, {
            av.find(it) != null
        })
        // An unfound tool runs by its bare name.
        val executable = av.find(tool)?.toString() ?: tool
        // `-w` prints the "Entering/Leaving directory" lines.
        return LaunchConfig(
            launch = MakeOutputTracker.buildExecLaunch(listOf(executable, "-w")),
            provider = ::createParser,
        )
    }
}

private fun createParser(): OutputParser =
    MakeOutputTracker(CMakeOutputParser())
