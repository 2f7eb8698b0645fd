/*
 * Offers a Meson build unit for each meson.build that MesonProject accepts as a project root, and
 * launches a compile in that project's build directory.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

class MesonBuildTool : Tool {
    override val id = "meson"
    override val label = "Meson"
    override val icon = id
    override val extensions = setOf("meson.build")
    override val installHint = "brew install meson"

    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        if (!MesonProject.isProjectRoot(path, files)) return emptyList()

        val dir = ProjectFiles.parentDir(path)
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
        val mesonCmd = finder.find("meson")?.toString() ?: "meson"
        val build = MesonProject(unit.dir).load(files)
        // A loaded build supplies the build directory name; without one, the default builddir must
        // be created first, so setup and compile run as a single chain.
        val builddir = build?.name ?: "builddir"
        val launch = if (build != null) {
            RunLaunch("exec", mesonCmd, listOf("compile", "-C", builddir))
        } else {
            CommandFormatter.shellChain(
                listOf(
                    MesonProject.setupCommand(mesonCmd),
                    listOf(mesonCmd, "compile", "-C", builddir)
                )
            )
        }
        return LaunchConfig(launch = launch, provider = { createReaders(builddir) })
    }

    /**
     * Receives the same builddir that the launch compiled in, so the CMake-style parser's
     * diagnostics are given that directory as their prefix.
     */
    private fun createReaders(builddir: String) = DiagnosticPathPrefixer(
        delegate = CMakeOutputParser(),
        prefix = builddir
    )
}
