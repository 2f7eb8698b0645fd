package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/**
 * .NET stage: builds every solution (`.sln`/`.slnx`), and every project file that no solution
 * found beside it lists, so a listed project is not built twice.
 */
class DotNetBuildSystem : Tool {

    override val id = "dotnet"
    override val label = ".NET"
    override val icon = "dotnet"
    /**
     * Both solutions and project files are manifests, so each reaches discoverUnits and the skip
     * below decides which become units.
     */
    override val extensions = SOLUTION_PATTERNS + ProjectFilePatterns.defaults()
    override val installHint = "brew install --cask dotnet-sdk"

    override fun discoverUnits(manifest: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(manifest)
        val name = manifest.substringAfterLast('/')

        val isSolution = FileMatcher.matchesAny(name, SOLUTION_PATTERNS)
        // A project that a solution lists is built through that solution instead
        if (!isSolution && isInSolution(manifest, files)) return emptyList()

        // Drops the extension: `App.csproj` is shown as `App`.
        return listOf(BuildUnit(tool = id, dir = dir, manifest = manifest, name = name.substringBeforeLast('.')))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        val dotnet = finder.find("dotnet")?.toString() ?: "dotnet"
        return LaunchConfig(
            launch = RunLaunch(
                executable = dotnet,
                args = listOf("build", unit.manifest.substringAfterLast('/'), "-nologo", "-consoleLoggerParameters:NoSummary"),
            ),
            provider = { DotNetOutputParser() },
        )
    }

    /** Whether a solution file in [projectFile]'s folder or a folder above it lists [projectFile]. */
    private fun isInSolution(projectFile: String, files: ProjectFiles): Boolean {
        for (dir in files.ancestors(ProjectFiles.parentDir(projectFile))) {
            for (solution in FileMatcher.findMatches(files, dir, SOLUTION_PATTERNS)) {
                // An unreadable solution is skipped, not treated as listing nothing.
                val solutionText = files.readText(solution) ?: continue
                val listed = SolutionParser.parse(solution, solutionText)
                // Listed paths are relative to the solution's folder, so they are joined and
                // normalized first: `sln` + `../src/App.csproj` gives `src/App.csproj`.
                if (listed.any { normalizePath(ProjectFiles.join(dir, it.path)) == projectFile }) return true
            }
        }
        return false
    }

    /** Collapses a repo path's `..` and `.` segments so it can be compared for equality. */
    private fun normalizePath(path: String): String {
        val out = mutableListOf<String>()
        for (seg in path.split('/')) {
            // `a/./b/../c` gives `a/c`; a `..` with nothing left to remove is dropped, and a
            // leading `/` is lost.
            when (seg) { "", "." -> {}; ".." -> out.removeLastOrNull(); else -> out.add(seg) }
        }
        return out.joinToString("/")
    }

    private companion object {
        /** What counts as a solution file. */
        val SOLUTION_PATTERNS = setOf("*.sln", "*.slnx")
    }
}
