/*
 * Provides the sync step for projects of kind "xcode". createRunConfiguration builds an
 * `xcodebuild -list -json` command from the reader's container arguments. That command's output is
 * later handed to buildSyncNodes, which parses out the schemes and configurations and has the
 * reader turn them into one "sync" section. getSyncInputFiles lists the reader's manifest files,
 * followed by the scheme names it returns when passed true.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.XcodePanelReader
import tools.jackson.databind.JsonNode

/**
 * Build-panel provider for Xcode projects.
 *
 * Schemes and configurations come from `xcodebuild -list -json`.
 */
class XcodePanelProvider(
    private val reader: XcodePanelReader = XcodePanelReader(),
) : ProjectSyncSource {

    override val kinds: Set<String> = setOf("xcode")

    override fun createRunConfiguration(project: PanelProject, files: ProjectFiles): RunConfigurationRequest? {
        // With no container arguments from the reader there is nothing to list, so no sync command
        // is offered.
        val xcodeArgs = reader.xcodeContainerArgs(project, files) ?: return null
        return RunConfigHelper.createRunConfiguration(
            "Sync ${project.name}",
            project.dir,
            listOf("xcodebuild", "-list", "-json") + xcodeArgs,
            "xcode",
        )
    }

    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> =
        reader.getManifestFiles(project, files) + reader.schemeNames(project, files, true)

    override fun buildSyncNodes(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse> {
        // Output that cannot be parsed yields an empty node list rather than an error.
        val (schemes, configurations) = parseSchemesAndConfigurations(output) ?: return emptyList()
        // listOfNotNull drops the section when the reader returns null.
        return listOfNotNull(reader.buildSection(project, files, schemes, configurations, "sync"))
    }

    /** Schemes and configurations from `xcodebuild -list -json` output. */
    fun parseSchemesAndConfigurations(output: String): Pair<List<String>, List<String>>? {
        // Text printed before the JSON is skipped by parsing from the first '{'. For example,
        // "note: x\n{...}" parses only "{...}".
        val brace = output.indexOf('{')
        if (brace < 0) return null
        // Invalid JSON is caught here and becomes null.
        val info = runCatching { Json.mapper.readTree(output.substring(brace)) }.getOrNull() ?: return null
        // A "project" object is used before a "workspace" one, and output with neither returns
        // null.
        val node = info["project"] ?: info["workspace"] ?: return null
        return readStringArray(node, "schemes") to readStringArray(node, "configurations")
    }

    /**
     * path() yields a missing node rather than null, so an absent or non-array key gives an empty
     * list.
     */
    private fun readStringArray(node: JsonNode, key: String): List<String> =
        node.path(key).takeIf { it.isArray }?.values()?.map { it.asString() } ?: emptyList()
}
