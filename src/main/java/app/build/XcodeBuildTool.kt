package app.build

import com.altatix.compiler.BuildUnit
import com.altatix.runner.toolchain.TuistToolchain
import com.altatix.runner.toolchain.XcodeGenToolchain
import com.altatix.runner.toolchain.XcodeToolchain
import java.net.HttpURLConnection

/**
 * The **Xcode** tool — builds Apple platform apps from an Xcode project or a
 * Tuist/XcodeGen manifest.
 */
internal class XcodeBuildTool(
  private val xcodeToolchain: XcodeToolchain = XcodeToolchain(),
  private val xcodeGenToolchain: XcodeGenToolchain = XcodeGenToolchain(),
  private val tuistToolchain: TuistToolchain = TuistToolchain(),
) : Tool {

  override val id = "xcode"
  override val label = "Xcode"
  override val icon = id
  override val extensions = setOf("project.pbxproj", "project.yml", "Project.swift")
  override val installHint = "Install Xcode from the App Store"

  /**
   * Detect a buildable Xcode unit at [path].
   *
   * - A `Project.swift` outside a `Tuist/` folder is a unit, unless its directory already holds an
   *   `.xcodeproj` or Tuist suggests nothing for it.
   * - A `project.yml` is a unit when XcodeGen suggests something for it.
   * - A file inside an `.xcodeproj` is a unit, unless a `project.yml` with XcodeGen suggestions sits
   *   beside the project.
   */
  override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> = when (path.substringAfterLast('/')) {
    "Project.swift" -> {
      val dir = ProjectFiles.parentDir(path)
      // Prepending "/" lets a path that begins with "Tuist/" match as well, so every Project.swift
      // under a Tuist folder is skipped.
      when {
        "/${path}".contains("/Tuist/") -> emptyList()
        // A directory that already holds an .xcodeproj gets its unit from the pbxproj branch, so
        // no second unit is made here.
        hasXcodeProjectFor(dir, files) -> emptyList()
        tuistToolchain.suggest(path, files).isEmpty() -> emptyList()
        else -> listOf(BuildUnit(id, dir, path, dir.substringAfterLast('/').ifEmpty { files.rootName() }))
      }
    }

    "project.yml" -> if (xcodeGenToolchain.suggest(path, files).isEmpty()) {
      emptyList()
    } else {
      val dir = ProjectFiles.parentDir(path)
      listOf(BuildUnit(id, dir, path, dir.substringAfterLast('/').ifEmpty { files.rootName() }))
    }

    else -> {
      val projectDir = ProjectFiles.parentDir(path)
      if (!projectDir.endsWith(".xcodeproj")) {
        emptyList()
      } else {
        // E.g. "ios/App.xcodeproj/project.pbxproj" gives dir "ios" and name "App".
        val dir = ProjectFiles.parentDir(projectDir)
        // When XcodeGen suggests something for a sibling project.yml, that manifest supplies the
        // unit and this .xcodeproj is skipped.
        val excludeXcodeProject = files.exists(ProjectFiles.join(dir, "project.yml")) &&
          xcodeGenToolchain.suggest(
            ProjectFiles.join(dir, "project.yml"),
            files,
          ).isNotEmpty()

        if (excludeXcodeProject) {
          emptyList()
        } else {
          listOf(
            BuildUnit(
              id,
              dir,
              path,
              projectDir.substringAfterLast('/').removeSuffix(".xcodeproj"),
            ),
          )
        }
      }
    }
  }

  /**
   * Create a [LaunchConfig] for building [unit] with the first suggested run that has a build action.
   */
  override fun createLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig {
    // Any manifest that is neither project.yml nor Project.swift is read as an Xcode project.
    val suggestions = when (unit.manifest.substringAfterLast('/')) {
      "project.yml" -> xcodeGenToolchain.suggest(
        unit.manifest,
        files,
      )

      "Project.swift" -> tuistToolchain.suggest(unit.manifest, files)
      else -> xcodeToolchain.suggestFromPbxproj(unit.manifest, files)
    }
    // The first suggestion with a build action wins; if none has one, the request fails with HTTP
    // 409.
    val build = suggestions.firstNotNullOfOrNull { it.actions["build"] } ?: throw ToolException(
      HttpURLConnection.HTTP_CONFLICT,
      "${unit.name} has no scheme to build: open it in Xcode once, or share a scheme.",
    )
    return LaunchConfig(build.launch, ::CMakeOutputParser, build.env)
  }

  /**
   * Create a [MetricsHook] that parses the build log.
   */
  override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook = BuildLogParser()

  /**
   * Check whether [dir] already contains an `.xcodeproj`.
   */
  private fun hasXcodeProjectFor(dir: String, files: ProjectFiles): Boolean = files.paths.any {
    // Two parent steps: "ios/App.xcodeproj/project.pbxproj" gives "ios".
    it.endsWith(".xcodeproj/project.pbxproj") && ProjectFiles.parentDir(ProjectFiles.parentDir(it)) == dir
  }

  private companion object
}
