/*
 * Builds the Make side of the build panel: a "Tasks" section holding the Makefile target group,
 * when one exists, plus a Bear capture task, then a runners section for saved run configurations.
 * Target parsing and the group node come from MakefileTargets. The capture task is built on every
 * call and stays visible but disabled when no bear executable is found.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject

/** Builds Make task trees and can expose Bear capture for compile commands. */
class MakeNodes(
  private val tools: PathFinder = EnvPathLocator()
): SyncBuilder {
  override val kinds = SUPPORTED_KINDS

  override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> =
    MakefileTargets.listMakefiles(project)

  /**
   * Only the target group can be null, so the Tasks section always holds at least the capture
   * node.
   */
  override fun buildNodes(project: PanelProject, files: ProjectFiles, runConfigs: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
    val makefileTargets = MakefileTargets.makeTargetsNode(project, files)
    val sections = listOfNotNull(
      makefileTargets,
      captureCompileCommandsNode(project)
    )
    // filterNotNull drops any section the helper declines to create.
    return listOf(
      RunConfigHelper.createSection("tasks", "Tasks", sections),
      RunConfigHelper.createRunnersSection(project.dir, runConfigs) { isMakeProgram(it) }
    ).filterNotNull()
  }

  /**
   * Produces e.g. "bear -- make -B", so make rebuilds every target and Bear can record each
   * compile command.
   */
  private fun captureCompileCommandsNode(project: PanelProject): BuildPanelNodeResponse {
    val bearPath = tools.find("bear")
    return BuildPanelNodeResponse(
      id = "make:compile-commands",
      name = "Capture compile commands",
      kind = "task",
      description = "Rebuild the default target with Bear for clangd",
      runConfiguration = RunConfigHelper.createRunConfiguration(
        name = "${project.name}: Capture compile commands".take(120),
        cwd = project.dir,
        // Falls back to a bare "bear" when it is not installed; the warning below tells the user.
        command = listOf(bearPath?.toString() ?: "bear", "--", MakefileParser.makeTool(project.manifest, { tools.find(it) != null }), "-B"),
        kind = "make"
      ),
      disabledReason = if (bearPath == null) "Install Bear in Settings → Languages → C and C++ to capture compile commands." else null
    )
  }

  private companion object {
    val SUPPORTED_KINDS = setOf("make")
    /**
     * The first element is compared whole, so a path-qualified "/usr/bin/make" does not match,
     * unlike the Lua check in RockspecNodes.
     */
    fun isMakeProgram(command: List<String>) =
      command.firstOrNull() in setOf("make", "gmake", "bmake", "bear")
  }
}
