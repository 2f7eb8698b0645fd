/*
 * Connects Autotools checkouts to the build tool interface. discoverUnits turns a qualifying
 * manifest into one unit named after its folder. createInvocation returns the bootstrap and
 * configure steps while the checkout is unconfigured. createLaunch runs make with those build
 * commands and reads its output through a make tracker that wraps a CMake output parser.
 */
package app.build

import com.altatix.compiler.BuildUnit

/** Builds through `make`, which a bootstrapped checkout gets only after it has been configured. */
class AutotoolsBuildSystem : Tool {
    override val id = "autotools"
    override val label = "Autotools"
    override val icon = id
    /**
     * Discovery offers files with these extensions, so a unit can only start from one of the
     * configure inputs.
     */
    override val extensions = AutotoolsProject.Defaults.configureInputs()

    override val installHint = "brew install autoconf automake libtool"

    override fun discoverUnits(manifestPath: String, files: ProjectFiles): List<BuildUnit> {
        if (!AutotoolsProject.Defaults.isProject(manifestPath, files)) return emptyList()

        val relativeDir = ProjectFiles.parentDir(manifestPath)
        // The unit takes the last segment of its folder, so "lib/foo" gives "foo"; when the folder
        // is empty, the checkout's root name is used instead.
        val name = relativeDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, relativeDir, manifestPath, name))
    }

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        finder: PathFinder,
    ): LaunchConfig {
        // Without a found path the bare name "make" is used, so the launch still names a program.
        val make = finder.find("make")?.toString() ?: "make"

        return LaunchConfig(
            launch = MakeOutputTracker.buildExecLaunch(
                args = listOf(make, "-w") + AutotoolsProject(unit.dir).buildCommands(),
            ),
            provider = ::createRunner,
        )
    }

    /**
     * A configured project needs no setup and gets null. Otherwise the
     * bootstrap and configure steps are returned, with the reason they are needed.
     */
    override fun createInvocation(
        unit: BuildUnit,
        files: ProjectFiles,
        finder: PathFinder,
    ): ToolInvocation? {
        val project = AutotoolsProject(unit.dir)
        if (project.isConfigured(files)) return null

        // listOfNotNull drops a missing bootstrap script; the configure commands are always
        // appended after it.
        val commands = listOfNotNull(project.bootstrapScript(files)) + project.configureCommands(files)
        val reason = if (project.isBuildFolderMissing(files))
            "Its build folder is not configured yet, so there is no Makefile to build with."
        else "It has no configure script yet: the checkout is bootstrapped, then configured in its build folder."
        return ToolInvocation(
            reason = reason,
            command = commands.joinToString(" && ") { cmd -> cmd.joinToString(" ") { CommandLine.shellQuote(it) } },
            launch = CommandFormatter.joinCommands(commands),
            cwd = unit.dir,
        )
    }

    private companion object
}

private fun createRunner(): OutputParser =
    MakeOutputTracker(CMakeOutputParser())
