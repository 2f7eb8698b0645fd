/*
 * Treats each readable Mill build file as one unit rooted in its directory, compiles every module,
 * and parses the output as Scala diagnostics.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/**
 * Mill build tool adapter — compiles via `__.compile` to cover all modules.
 */
class MillBuildTool : Tool {
    override val id = "mill"
    override val label = "Mill"
    override val icon = "scala"
    override val extensions = MillProject.buildFiles()
    override val installHint = "brew install mill"

    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(path)
        // Only checks that the build file can be read: its text is discarded, and a null result
        // yields no unit.
        files.readText(path) ?: return emptyList()

        return listOf(
            BuildUnit(
                tool = id,
                dir = dir,
                manifest = path,
                name = dir.substringAfterLast('/').ifEmpty { files.rootName() }
            )
        )
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        // A launcher that MillProject finds for the unit's directory wins over a mill located by
        // the finder, which in turn wins over the bare name.
        val mill = MillProject.findLauncher(unit.dir, files)
            ?: finder.find("mill")?.toString()
            ?: "mill"

        return LaunchConfig(
            launch = RunLaunch("exec", mill, listOf("--no-server", "__.compile")),
            provider = { createReaders() }
        )
    }

    private fun createReaders() = ScalaOutputParser()
}
