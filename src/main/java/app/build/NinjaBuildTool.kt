package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/**
 * Ninja tool: a unit anchors on `build.ninja` and builds via plain `ninja`.
 */
class NinjaBuildTool : Tool {
    override val id = "ninja"
    override val label = "Ninja"
    override val icon = "ninja"
    override val extensions = setOf("build.ninja")
    override val installHint = "brew install ninja"

    override fun discoverUnits(dir: String, files: ProjectFiles): List<BuildUnit> {
        if (!NinjaProject.hasBuildFile(dir, files)) return emptyList()
        val relative = ProjectFiles.parentDir(dir)
        // The display name is the last segment of the relative directory, so "tools/gen" gives
        // "gen"; an empty relative path falls back to the root's name.
        return listOf(BuildUnit(id, relative, dir, relative.substringAfterLast('/').ifEmpty { files.rootName() }))
    }

    /**
     * When the finder returns null the bare name "ninja" is launched; build output goes through
     * the CMake parser.
     */
    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig =
        LaunchConfig(RunLaunch(executable = finder.find("ninja")?.toString() ?: "ninja"), ::CMakeOutputParser)
}
