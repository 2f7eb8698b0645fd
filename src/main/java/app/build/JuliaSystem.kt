package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.julia.JuliaProject

// Julia is checked for parseability only, not types: every `.jl` file outside
// `docs/build` is parsed with JuliaSyntax.
internal class JuliaSystem : Tool {
    override val id = "julia"
    override val label = "Julia"
    override val icon = "julia"
    override val extensions = ProjectFileNames.juliaManifests()
    override val installHint = "brew install juliaup && juliaup add release"

    // A project file maps to one unit; an unnamed one is dropped when the parent
    // directory holds a project file too.
    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val manifestDir = ProjectFiles.parentDir(path)
        // A project file that cannot be read or parsed yields no unit.
        val content = files.readText(path) ?: return emptyList()
        val project = JuliaProject.parse(content) ?: return emptyList()
        // A project file at the project root has an empty directory and is always kept, named or
        // not.
        if (project.name == null && manifestDir.isNotEmpty()) {
            val directory = ProjectFiles.parentDir(manifestDir)
            if (ProjectFileNames.juliaManifests().any { files.exists(ProjectFiles.join(directory, it)) }) {
                return emptyList()
            }
        }
        // For a root-level file the last segment is empty, so the project's root name is used.
        val name = project.name ?: manifestDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, manifestDir, path, name))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig {
        val executable = av.find("julia")?.toString() ?: "julia"

        // One shell runs `find` over every `.jl` file and parses each one, printing
        // any syntax error and going on with the next file.
        val script =
            "find . -name '*.jl' -not -path './docs/build/*' -exec ${CommandFormatter.quote(executable)} " +
            "--startup-file=no -e 'for f in ARGS; try; " +
            "Base.JuliaSyntax.parseall(Base.JuliaSyntax.SyntaxNode, read(f, String); filename=f); " +
            "catch e; showerror(stdout, e); println(); end; end' {} +"
        // `{} +` hands files to one julia process in batches through ARGS. `--startup-file=no`
        // keeps a user's startup script out of the run and its output.
        return LaunchConfig(
            launch = RunLaunch(
                mode = "shell",
                interpreter = "/bin/sh",
                command = script,
            ),
            provider = ::createParser,
            label = "Syntax only: Julia parses each file.",
        )
    }
}

private fun createParser(): OutputParser = JuliaOutputParser()
