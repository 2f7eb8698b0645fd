/*
 * Builds run configurations and panel sync for projects of kind "ninja". A run config launches the
 * located ninja binary with the default arguments in the project's working directory. Sync watches
 * the manifest plus the project dir's .ninja files, and turns the given content into target nodes
 * by parsing it as a plan and passing that to the node builder.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject

/**
 * Ninja [ProjectSyncSource]: run = `ninja` in the project dir, sync = the parsed build plan.
 */
internal class NinjaRunProvider(
    private val nodeBuilder: NinjaPanelProvider = NinjaPanelProvider(),
    private val toolLocator: PathFinder = EnvPathLocator(),
) : ProjectSyncSource {
    override val kinds = setOf("ninja")

    override fun createRunConfiguration(project: PanelProject, files: ProjectFiles): RunConfigurationRequest {
        // The 120-character cut includes the suffix, so a long project name can lose it.
        val name = "${project.name}: Ninja targets".take(120)
        return RunConfigurationRequest(
            name,
            RunLaunch(executable = toolLocator.find("ninja")?.toString() ?: "ninja", args = NinjaProject.defaultArgs()),
            cwd = ProjectFiles.workingDir(project.dir),
            kind = "ninja",
        )
    }

    /**
     * At most 200 .ninja names are joined to the project dir; distinct drops repeats, such as the
     * manifest appearing again among them.
     */
    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> = buildList {
        add(project.manifest)
        files.listFiles(project.dir)
            .filter { it.endsWith(".ninja") }
            .take(200)
            .forEach { add(ProjectFiles.join(project.dir, it)) }
    }.distinct()

    override fun buildSyncNodes(project: PanelProject, files: ProjectFiles, content: String): List<BuildPanelNodeResponse> {
        // Content that fails to parse yields no nodes.
        val plan = NinjaProject.parsePlan(content) ?: return emptyList()
        return nodeBuilder.targetNodes(project, files, plan, parent = "sync")
    }
}
