/*
 * Registers Buck2 as a build tool. A manifest that Buck2Project accepts becomes one unit named
 * after its folder, or after the root name when the folder is empty. The build runs "buck2 build"
 * with arguments derived from the project's files, and its output is parsed by a CMake output
 * parser.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/** Builds a Buck2 project with `buck2 build`. */
class Buck2BuildSystem : Tool {
    override val id = "buck2"
    override val label = "Buck2"
    override val icon = id
    override val extensions = setOf(".buckconfig")

    override val installHint = "Download buck2 from github.com/facebook/buck2/releases and put it on your PATH"

    override fun discoverUnits(manifestPath: String, files: ProjectFiles): List<BuildUnit> {
        if (!Buck2Project.isProject(manifestPath, files)) return emptyList()

        val relativeDir = ProjectFiles.parentDir(manifestPath)
        val name = relativeDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, relativeDir, manifestPath, name))
    }

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        finder: PathFinder,
    ): LaunchConfig {
        // Without a found path the bare name "buck2" is used.
        val buck2 = finder.find("buck2")?.toString() ?: "buck2"

        return LaunchConfig(
            launch = RunLaunch(
                executable = buck2,
                args = listOf("build") + Buck2Project(unit.dir).buildArguments(files),
            ),
            provider = {
                CMakeOutputParser()
            },
        )
    }

    private companion object
}
