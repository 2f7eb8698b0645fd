package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.scala.SbtBuild

class SbtLanguage : Tool {
    override val id = "sbt"
    override val label = "sbt"
    override val icon = "scala"
    override val extensions = setOf("build.sbt")
    override val installHint = "brew install sbt"

    // The unit is named after the root project of the build definition; without one,
    // the directory name (or the base name) is used.
    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(path)
        // An unreadable file or a null parse result yields no unit.
        val build = files.readText(path)?.let { SbtBuild.parse(it) } ?: return emptyList()
        val name = build.at("")?.name
            ?: dir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, dir, path, name))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        val sbt = finder.find("sbt")?.toString() ?: "sbt"
        return LaunchConfig(
            launch = RunLaunch(executable = sbt, args = listOf("-batch", "-no-colors", "Test/compile")),
            provider = { ScalaOutputParser() },
        )
    }
}
