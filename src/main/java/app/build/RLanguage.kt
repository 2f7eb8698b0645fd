package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.r.RDescription

/**
 * Only a DESCRIPTION with a parsed name, or a renv.lock with no DESCRIPTION beside it, becomes a
 * unit.
 */
class RLanguage : Tool {
    override val id = "r"
    override val label = "R"
    override val icon = "r"
    override val extensions = setOf("DESCRIPTION", "renv.lock")
    override val installHint = "brew install --cask r"

    // renv.lock only identifies the project when DESCRIPTION is absent, so it never
    // duplicates with a package's DESCRIPTION. The package name comes from DESCRIPTION;
    // a bare renv.lock project falls back to the directory name.
    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(path)
        val content = files.readText(path) ?: return emptyList()
        // At the project root the last path segment is empty, so the base name is used.
        val fallback = dir.substringAfterLast('/').ifEmpty { files.rootName() }
        if (path.endsWith("renv.lock")) {
            val hasDescription = files.exists(ProjectFiles.join(dir, "DESCRIPTION"))
            return if (hasDescription) emptyList() else listOf(BuildUnit(id, dir, path, fallback))
        }
        // A DESCRIPTION whose parsed name is null yields no unit.
        val name = RDescription.parse(content).name ?: return emptyList()
        return listOf(BuildUnit(id, dir, path, name))
    }

    // Parse every R source for syntax only, no package load needed. Excludes the
    // dependency trees (renv/, packrat/, node_modules/).
    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        // If the finder resolves nothing, the bare name is left to PATH lookup.
        val rscript = finder.find("Rscript")?.toString() ?: "Rscript"
        val excludes = excludedDirs.joinToString(" ") { "-not -path './$it/*'" }
        // tryCatch turns a parse error into a message and continues, so one broken file doesn't
        // stop the rest.
        val cmd = "find . \\( -name '*.R' -o -name '*.r' \\) $excludes | " +
            "xargs ${CommandLine.shellQuote(rscript)} -e 'for (f in commandArgs(TRUE)) " +
            "tryCatch(parse(f), error = function(e) message(conditionMessage(e)))'"
        return LaunchConfig(
            launch = RunLaunch(mode = "shell", interpreter = "/bin/sh", command = cmd),
            provider = { RParseErrorParser() },
            label = "Syntax only: R parses each file.",
        )
    }

    private companion object {
        // Dependency/sandbox trees whose files are third-party.
        val excludedDirs = listOf("renv", "packrat", "node_modules")
    }
}
