package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.php.ComposerManifest

/**
 * PHP stage: detects a project by `composer.json`, then analyses it with PHPStan when the project
 * has a PHPStan config and PHPStan in its `vendor/bin`, or syntax-checks every `.php` file with
 * `php -l` otherwise.
 */
class PhpBuildSystem : Tool {

    override val id = "composer"
    override val label = "Composer"
    override val icon = "php"
    override val extensions = setOf("composer.json")
    override val installHint = "brew install php composer"

    override fun discoverUnits(manifest: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(manifest)
        // A manifest that cannot be read or parsed yields no unit at all, rather than one with a
        // guessed name.
        val composer = files.readText(manifest)?.let { ComposerManifest.parse(it) } ?: return emptyList()
        // Falls back from the Composer name to the folder's last segment; a manifest at the repo
        // root has an empty dir, so the root folder's name is used.
        val name = composer.name ?: dir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, dir, manifest, name))
    }

    override fun createInvocation(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): ToolInvocation? {
        // With a PHPStan config but no vendor folder, propose installing the required packages first.
        if (hasConfigFile(unit, files) && !files.dirExists(ProjectFiles.join(unit.dir, "vendor"))) {
            // Without a readable manifest, or with no required packages, there is nothing to
            // install and no step is proposed.
            val composer = files.readText(unit.manifest)?.let { ComposerManifest.parse(it) } ?: return null
            if (composer.requires.isEmpty()) return null
            val composerExe = finder.find("composer")?.toString() ?: "composer"
            return ToolInvocation(
                reason = "Its packages are not installed (no vendor folder), so PHPStan would report every class from them as missing.",
                command = "composer install",
                launch = RunLaunch(executable = composerExe, args = listOf("install", "--no-interaction")),
                cwd = unit.dir,
            )
        }
        return null
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        // PHPStan from the project's vendor/bin when a config is present; otherwise the syntax check.
        if (hasConfigFile(unit, files)) {
            // The lookup path is the project's own vendor/bin, resolved against the repo root.
            finder.find("phpstan", listOf(files.root().resolve(ProjectFiles.join(unit.dir, "vendor/bin"))))?.let { phpstan ->
                return LaunchConfig(
                    launch = RunLaunch(
                        executable = phpstan.toString(),
                        args = listOf("analyse", "--error-format=raw", "--no-progress", "--no-interaction"),
                    ),
                    provider = { PhpStanOutputParser() },
                    successCodes = setOf(0, 1),
                )
            }
        }
        // Fallback: `php -l` on every .php file outside the dependency and cache folders.
        val php = finder.find("php")?.toString() ?: "php"
        val excludes = excludedDirs.joinToString(" ") { "-not -path './$it/*'" }
        // `-exec ... \;` runs php once per file; the `-d` flags force errors onto the displayed
        // output and turn error logging off, whatever php.ini says.
        val launch = RunLaunch(
            mode = "shell",
            interpreter = "/bin/sh",
            command = "find . -name '*.php' $excludes -exec ${php.shellQuote()} -d display_errors=1 -d log_errors=0 -l {} \\;",
        )
        return LaunchConfig(
            launch = launch,
            provider = { PhpLintParser() },
            label = "Syntax only: set PHPStan up (composer require --dev phpstan/phpstan, and a phpstan.neon) for type errors.",
        )
    }

    private fun hasConfigFile(unit: BuildUnit, files: ProjectFiles): Boolean =
        configFiles.any { files.exists(ProjectFiles.join(unit.dir, it)) }

    /**
     * Matching values pass unchanged; anything else, including the empty string (the regex needs
     * one character), is single-quoted with each ' written as '\''.
     */
    private fun String.shellQuote(): String =
        if (this matches safePathPattern) this else "'" + replace("'", "'\\''") + "'"

    private companion object {
        /** Where a project's PHPStan configuration may live. */
        val configFiles = listOf("phpstan.neon", "phpstan.neon.dist", "phpstan.dist.neon")
        val safePathPattern = Regex("[A-Za-z0-9_./:=@+,%-]+")
        val excludedDirs = listOf("vendor", "node_modules", "storage", "bootstrap/cache", "var/cache")
    }
}
