package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/**
 * A [Tool] for Ruby projects: discovered on `Gemfile`, checked by running
 * `ruby -wc` over the project's Ruby sources.
 */
internal class BundlerBuildSystem : Tool {
    override val id = "bundler"
    override val label = "Bundler"
    override val installHint = "brew install ruby"
    override val extensions = setOf("Gemfile")
    override val icon = "ruby"

    override fun discoverUnits(
        root: String,
        files: ProjectFiles,
    ): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(root)
        // An unreadable Gemfile yields no unit. Its content is never used, only its presence.
        files.readText(root) ?: return emptyList()
        // Unit name: the top-level gemspec's name, else the directory's leaf name.
        val label =
            files
                .listFiles(dir)
                .firstOrNull { !it.contains('/') && it.endsWith(".gemspec") }
                ?.removeSuffix(".gemspec") ?: dir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, dir, root, label))
    }

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        locator: PathFinder,
    ): LaunchConfig {
        // Falls back to a bare "ruby", which the shell then looks up on PATH.
        val ruby = locator.find("ruby")?.toString() ?: "ruby"
        // `-wc`: syntax check (`-c`) with the interpreter's warnings on (`-w`).
        val shell = "find . \\( ${sourceGlobs.joinToString(" -o ") { "-name '$it'" }} \\) " +
            "${excludedDirs.joinToString(" ") { "-not -path './$it/*'" }} -exec ${quoteShellArg(ruby)} -wc {} \\;"
        // `-exec ... \;` runs one ruby process per matched file, so one file's syntax error does
        // not hide another's. Patterns are single-quoted so the shell passes them to find
        // unexpanded.
        return LaunchConfig(
            launch =
                RunLaunch(
                    mode = "shell",
                    interpreter = "/bin/sh",
                    command = shell,
                ),
            provider = { RubyWarningParser() },
            label = "Syntax and Ruby's own warnings only.",
        )
    }

    /**
     * Returns [path] as is when it only holds safe characters, otherwise
     * single-quoted for `/bin/sh` with embedded quotes escaped.
     */
    private fun quoteShellArg(path: String): String =
        if (path.matches(SAFE_ARG)) {
            // Anything else is quoted: "/opt/my ruby" becomes '/opt/my ruby', and a quote inside
            // becomes '\''.
            path
        } else {
            "'${path.replace("'", "'\\''")}'"
        }

    private companion object {
        val sourceGlobs = listOf("*.rb", "*.rake", "Rakefile", "Gemfile")

        // Directories left out of the check.
        val excludedDirs = listOf("vendor", "node_modules", "tmp", "log", ".bundle", "public")

        /**
         * No whitespace, quotes or shell metacharacters. The hyphen is last, so it is literal.
         */
        val SAFE_ARG = Regex("[A-Za-z0-9_./:=@+,%-]+")
    }
}
