/*
 * Turns a Buck2 project into sync panel nodes. createRunConfiguration builds a `buck2 targets ...
 * --json-lines` run, and getSyncInputFiles lists the files whose changes should trigger a new
 * sync. buildSyncNodes parses that command's output through parseTargets and fills in each
 * target's file and line from Buck2Project's own scan. The helper supplies build-file and
 * buckconfig paths, the install hint and the final node construction.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.nativebuild.Buck2Target
import tools.jackson.databind.JsonNode

/** Sync source for Buck2 projects: runs `buck2 targets --json-lines` and turns the targets into panel nodes. */
class Buck2SyncProvider(
    private val helper: Buck2PanelProvider = Buck2PanelProvider(EnvPathLocator()),
) : ProjectSyncSource {
    override val kinds = setOf("buck2")

    /**
     * The display name is cut to 120 characters by take(120), so long project names are truncated.
     */
    override fun createRunConfiguration(project: PanelProject, files: ProjectFiles): RunConfigurationRequest =
        RunConfigurationRequest(
            name = "Sync ${project.name}".take(120),
            launch = RunLaunch(executable = "buck2", args = listOf("targets") + Buck2Project(project.dir).buildArguments(files) + "--json-lines"),
            cwd = ProjectFiles.workingDir(project.dir),
            kind = "buck2",
        )

    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // Only the second element of each cell pair is kept; an empty cell path matches every
        // `.bzl` file in syncableBzl.
        val cells = Buck2Project(project.dir).cells(files).map { it.second }
        // The `.bzl` scan stops after 500 matches in listFiles order, and distinct then drops any
        // path already listed earlier.
        return (listOf(project.manifest) + helper.getBuckconfigPaths(project, files) + helper.getBuildFilePaths(project, files) +
            files.listFiles(project.dir).asSequence().map { resolveFile(project, it) }.filter { it.syncableBzl(cells) }.take(500)).distinct()
    }

    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> =
        helper.getBuildFilePaths(project, files)

    override fun buildSyncNodes(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse> {
        val buckProject = Buck2Project(project.dir)
        val config = buckProject.config(files)
        // associateBy keeps the last target when labels repeat.
        val targetsByLabel = buckProject.fileTargets(files, config).associateBy { it.label }
        // Keys have the form "cell//pkg", so a target without its own metadata falls back to its
        // package's build file.
        val packageFiles = buckProject.buildFiles(files).associate { (cell, pkg, file) -> "$cell//$pkg" to file }
        val parsed = parseTargets(output, config.root, config.aliases).map { target ->
            val metadata = targetsByLabel[target.label]
            // line is taken only from metadata, so a target whose file came from the package
            // fallback still has a null line.
            target.copy(
                file = metadata?.file ?: packageFiles[target.packageLabel],
                line = metadata?.line,
            )
        }
        // With no parsed targets, the helper is never called.
        if (parsed.isEmpty()) return emptyList()
        return helper.buildTargetNodes(
            project = project,
            targets = parsed,
            group = "sync",
            hint = helper.getInstallHint(),
        )
    }

    /** Parses `buck2 targets --json-lines` into Buck2Target entries. */
    fun parseTargets(text: String, root: String, aliases: Map<String, String>): List<Buck2Target> =
        text.lineSequence().map { it.trim() }.filter { it.startsWith("{") }
            .mapNotNull { line -> runCatching { Json.mapper.readTree(line) }.getOrNull()?.parseTarget(root, aliases) }
            .distinctBy { it.label }
            .sortedWith(compareBy({ it.cell != root }, { it.cell }, { it.pkg.count { c -> c == '/' } }, { it.pkg }, { it.name }))
            .toList()

    /** Parses one `buck2 targets` JSON object, or null when it has no name. */
    private fun JsonNode.parseTarget(root: String, aliases: Map<String, String>): Buck2Target? {
        // Objects without a name are dropped here, since mapNotNull discards the null.
        val name = path("name").asString("").ifEmpty { return null }
        val pkgLabel = path("buck.package").asString("").substringBefore(':')
        // For "prelude//a/b", the cell is "prelude" and the package is "a/b". For "a/b" with no
        // "//", the prefix is empty, so the root cell is used.
        val cellPrefix = pkgLabel.substringBefore("//", "")
        val cellName = cellPrefix.ifEmpty { root }
        // Aliases map a cell name to its canonical name; unknown names pass through unchanged.
        val cell = aliases[cellName] ?: cellName
        val pkg = if ("//" in pkgLabel) pkgLabel.substringAfter("//") else pkgLabel
        // For "prelude//rules.bzl:cxx_library", the type is "cxx_library".
        val type = path("buck.type").asString("").substringAfterLast(':').substringAfterLast('.')
        return Buck2Target(cell, pkg.trim('/'), name, type, null, null)
    }

    /** A `.bzl` file outside `buck-out` that lies under one of the given cell paths. */
    private fun String.syncableBzl(cellNames: List<String>): Boolean =
        endsWith(".bzl") && "buck-out" !in split('/') && cellNames.any { it.isEmpty() || startsWith("$it/") }

    companion object {
        /**
         * Joins a listed file with project.dir before it is filtered against cell paths.
         */
        private fun resolveFile(project: PanelProject, file: String): String =
            ProjectFiles.join(project.dir, file)
    }
}
