package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject

/**
 * Run and sync support for Meson projects: the **Run** tab configures the
 * project (`meson setup`, reconfiguring when it is already set up) and the
 * **Sync** tab shows the target and test groups of the panel tree built by
 * [MesonPanelProvider].
 */
class MesonRunProvider(
    private val nodeSource: MesonPanelProvider = MesonPanelProvider(),
    private val toolLocator: PathFinder = EnvPathLocator(),
) : ProjectSyncSource {
    override val kinds = setOf("meson")

    override fun createRunConfiguration(
        project: PanelProject,
        files: ProjectFiles,
    ): RunConfigurationRequest {
        // When the locator finds nothing, the bare name is kept so the launch can still resolve it
        // at run time.
        val meson = toolLocator.find("meson")?.toString() ?: "meson"
        val meta = MesonProject(project.dir).load(files)
        val verb = if (meta == null) "Set up" else "Reconfigure"
        val commandLine = if (meta != null) {
            // reconfigureCommand can return null for a found build, so the default arguments are used; the
            // verb still reads "Reconfigure" in that case.
            MesonProject.reconfigureCommand(meson, meta) ?: MesonProject.setupCommand(meson)
        } else {
            MesonProject.setupCommand(meson)
        }
        return RunConfigurationRequest(
            name = "${project.name}: $verb Meson".take(120),
            launch = RunLaunch(
                executable = commandLine.first(),
                args = commandLine.drop(1),
            ),
            cwd = ProjectFiles.workingDir(project.dir),
            kind = "meson",
        )
    }

    // Files whose change triggers a resync: every meson.build plus the names
    // listed by [MesonProject.optionFileNames].
    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // Matching is by file name only, so a meson.build in any listed subdirectory also counts.
        return files.listFiles(project.dir)
            .filter { it.substringAfterLast('/').let { n -> n == "meson.build" || n in MesonProject.optionFileNames() } }
            .map { ProjectFiles.join(project.dir, it) }
    }

    override fun buildSyncNodes(
        project: PanelProject,
        files: ProjectFiles,
        target: String,
    ): List<BuildPanelNodeResponse> {
        // Only the targets and tests groups of the panel tree go into the sync tree.
        return nodeSource.buildNodes(project, files, emptyList())
            .filter { it.id == "targets" || it.id == "tests" }
            .map { copyTree(it) }
    }

    // Copies the node and all its descendants into the "sync" group.
    private fun copyTree(node: BuildPanelNodeResponse): BuildPanelNodeResponse =
        node.copy(group = "sync", children = node.children.map { copyTree(it) })
}
