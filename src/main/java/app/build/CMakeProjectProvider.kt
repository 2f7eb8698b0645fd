package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.nativebuild.ConanManifest

// Project-sync source for raw CMake projects.
class CMakeProjectProvider(
  private val panel: CMakePanelProvider = CMakePanelProvider(),
  private val toolLocator: PathFinder = EnvPathLocator(),
  private val environment: Map<String, String> = System.getenv(),
) : ProjectSyncSource {
  override val kinds: Set<String> = setOf("cmake")

  // Configure-only run configuration.
  override fun createRunConfiguration(project: PanelProject, projectFiles: ProjectFiles): RunConfigurationRequest {
    val probe = CMakeProbe(project.dir)
    // When the locator finds nothing, the bare name "cmake" is launched and left to resolve at run
    // time.
    val executable = toolLocator.find("cmake")?.toString() ?: "cmake"
    val presets = probe.presets(projectFiles, environment)
    val tree = probe.buildTree(projectFiles, presets)
    val preset = tree?.preset ?: presets.configure.firstOrNull()
    val command = // Prefer the build tree's preset, else the first configure preset.
      if (preset != null) {
        probe.presetArgs(executable, preset)
      } else {
        // Without any preset, the second argument is true only for single-config generators.
        probe.configureCommand(
          executable,
          !probe.isMultiConfig(projectFiles),
          probe.toolchain(projectFiles, VcpkgLocator.findVcpkgRoot(environment, toolLocator), environment),
        )
      }
    // The preset label is appended only when a preset was chosen, for example "App: Configure
    // CMake debug", and the whole name is cut to 120 characters.
    val name = "${project.name}: Configure CMake${preset?.let { " ${it.label}" } ?: ""}".take(120)
    return RunConfigurationRequest(
      name = name,
      launch = CommandFormatter.format(command),
      cwd = ProjectFiles.workingDir(project.dir),
      kind = "cmake",
    )
  }

  // `CMakeLists.txt`/`.cmake` files, plus the presets/manifest files.
  override fun getSyncInputFiles(project: PanelProject, projectFiles: ProjectFiles): List<String> {
    // The match is case-sensitive: only files named exactly "CMakeLists.txt" at any depth, or
    // paths ending in ".cmake".
    val cmake =
      projectFiles.listFiles(project.dir)
        .filter { relative -> relative.substringAfterLast('/') == "CMakeLists.txt" || relative.endsWith(".cmake") }
        .map { relative -> ProjectFiles.join(project.dir, relative) }
    val presets = CMakeProbe(project.dir).presets(projectFiles, environment)
    // distinct applies only to the preset and manifest paths, where the preset files read may
    // repeat the fixed manifest names. The CMake list is appended as is.
    return cmake + (presets.files + manifestFiles.map { relative -> ProjectFiles.join(project.dir, relative) }).distinct()
  }

  // Only the "targets" nodes, each moved into the `sync` group.
  override fun buildSyncNodes(project: PanelProject, projectFiles: ProjectFiles, output: String): List<BuildPanelNodeResponse> =
    panel.buildNodes(project, projectFiles, emptyList())
      .filter { node -> node.id == "targets" }
      .map { targets -> targets.syncNode() }

  // Move the "targets" node and its whole subtree into the "sync" group, keeping all ids.
  private fun BuildPanelNodeResponse.syncNode(): BuildPanelNodeResponse =
    copy(group = "sync", children = children.map { child -> child.syncNode() })

  private companion object {
    // Presets, the vcpkg manifest files, and every Conan manifest.
    val manifestFiles: List<String> =
      listOf("CMakePresets.json", "CMakeUserPresets.json", "vcpkg.json", "vcpkg-configuration.json") + ConanManifest.MANIFESTS
  }
}
