package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

/**
 * The **Xmake** tool — builds projects described by an `xmake.lua` with `xmake build`.
 */
internal class XmakeBuildTool : Tool {

  override val id = "xmake"
  override val label = "Xmake"
  override val icon = id
  override val extensions = setOf("xmake.lua")
  override val installHint = "brew install xmake"

  /** An `xmake.lua` accepted by the manifest reader is a buildable unit. */
  override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
    // Files the manifest reader rejects yield no unit.
    if (!XmakeManifest.isManifest(path, files)) {
      return emptyList()
    }
    val dir = ProjectFiles.parentDir(path)
    // An empty directory name falls back to the project's default name.
    return listOf(BuildUnit(id, dir, path, dir.substringAfterLast('/').ifEmpty { files.rootName() }))
  }

  /** Create a [LaunchConfig] for building [unit] via `xmake build`. */
  override fun createLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig {
    // When PathFinder returns nothing, the bare "xmake" command is launched.
    val bin = av.find("xmake")?.toString() ?: "xmake"
    return LaunchConfig(
      RunLaunch(
        executable = bin,
        args = listOf("build"),
      ),
      ::CMakeOutputParser,
    )
  }
}
