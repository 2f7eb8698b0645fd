package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.go.GoMod

/**
 * Go compile-check stage: detects a project by `go.mod`, then checks every package with
 * `go build ./...` followed by `go vet ./...`.
 */
class GoBuildSystem : Tool {

    override val id = "go"
    override val label = "Go"
    override val icon = "go"

    override val extensions = setOf("go.mod")
    override val installHint = "brew install go"

    override fun discoverUnits(manifest: String, files: ProjectFiles): List<BuildUnit> {
        val modDir = ProjectFiles.parentDir(manifest)
        // The unit is named after the module path's last segment; without one, after its folder.
        val modulePath = files.readText(manifest)?.let { GoMod(it).modulePath() }
        // A module path `corp/tools/cli` names the unit `cli`; with no module line it takes the
        // folder name, or the root folder's at the repo root.
        val name = modulePath?.substringAfterLast('/') ?: modDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, modDir, manifest, name))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        val go = finder.find("go")?.toString() ?: "go"
        // Quoted once so a go path with spaces stays one word in both commands.
        val quotedGo = go.shellQuote()
        // Build and vet share one shell command; vet runs only once the build succeeds.
        return LaunchConfig(
            launch = RunLaunch(
                mode = "shell",
                interpreter = "/bin/sh",
                command = "$quotedGo build ./... && $quotedGo vet ./...",
            ),
            provider = { LinkerDiagnosticParser() },
        )
    }

    override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook {
        // An unreadable manifest gives a resolver with no entries.
        val entries = files.readText(unit.manifest)?.let { ActionGraphInjector.goModRequires(it) } ?: emptyList()
        return ActionGraphInjector(entries)
    }

    /**
     * POSIX-shell-quotes a value for interpolation into the command string. A non-empty value of
     * only safe characters is returned unchanged; anything else is quoted to keep the command an
     * atom and prevent it from injecting further commands.
     */
    private fun String.shellQuote(): String =
        if (isNotEmpty() && all { it.isLetterOrDigit() || it in "_./:=@+,%-" }) this
        else "'" + replace("'", "'\\''") + "'"

    private companion object
}
