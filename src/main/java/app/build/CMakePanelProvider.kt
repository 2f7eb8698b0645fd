/*
 * Turns a CMake project's presets, build trees, vcpkg and Conan manifests and saved run
 * configurations into a tree of panel nodes, and lists the files whose changes matter for that
 * tree. Each entry point makes a fresh CMakeProbe over the project directory and reads the presets
 * first, because the build trees and the task layout both depend on them. buildNodes takes one of
 * two paths: with presets it builds per-preset configure, build and test groups plus one target
 * group per build tree; without presets it builds fixed tasks against a "build" directory and a
 * flat target list. Hints on nodes come from file-existence checks made at call time, and tool
 * paths come from the injected locator, falling back to bare command names.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.nativebuild.CMakeBuildTree
import com.altatix.projectmodel.nativebuild.CMakeConfigurePreset
import com.altatix.projectmodel.nativebuild.CMakePresets
import com.altatix.projectmodel.nativebuild.CMakeStepPreset
import com.altatix.projectmodel.nativebuild.CMakeTarget
import com.altatix.projectmodel.nativebuild.CMakeToolchainChoice
import com.altatix.projectmodel.nativebuild.ConanManifest
import com.altatix.projectmodel.nativebuild.NativeDependency
import com.altatix.projectmodel.nativebuild.VcpkgManifest
import java.util.Locale

/**
 * CMake build panel: configure/build/test tasks from presets (or a default build directory), a
 * Makefile targets node, build-tree targets, vcpkg/Conan dependency groups, and run configurations
 * for targets.
 */
class CMakePanelProvider(
  private val toolLocator: PathFinder = EnvPathLocator(),
  private val environment: Map<String, String> = System.getenv(),
) : SyncBuilder {
  /**
   * Marks this provider as the one for projects of the "cmake" kind.
   */
  override val kinds: Set<String> = setOf("cmake")

  /**
   * Paths are added without any existence check or de-duplication, so the list mixes files that
   * exist (preset files found by the probe) with fixed candidate names under the project
   * directory.
   */
  override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
    val probe = CMakeProbe(project.dir)
    val presets = probe.presets(files, environment)
    // The trees are derived from the presets, so the presets must be read first.
    val trees = probe.trees(files, presets)
    val paths = ArrayList<String>()
    paths.add(project.manifest)

    paths.addAll(presets.files)

    for (name in cmakeManifestNames) {
      paths.add(ProjectFiles.join(project.dir, name))
    }

    for (name in dependencyManifestNames) {
      paths.add(ProjectFiles.join(project.dir, name))
    }

    for (tree in trees) {
      // CTestTestfile.cmake is the same file that the test hints check for, so watching it lets
      // those hints clear once a tree has been configured with tests.
      for (path in listOf(tree.cache, tree.dir + "/CTestTestfile.cmake")) {
        paths.add(path)
      }

      // File API reply files of this build tree.
      for (name in probe.replyFileNames(files, tree)) {
        paths.add(tree.reply + "/" + name)
      }
    }
    return paths
  }

  // The Conan toolchain files that exist in the project.
  override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> {
    // The list is created only once such a file is found. With none present, the shared empty
    // list is returned.
    var result: MutableList<String>? = null
    for (entry: String in CMakeProbe.conanToolchainFiles()) {
      val path: String = ProjectFiles.join(project.dir, entry)
      if (!files.exists(path)) {
        continue
      }
      if (result == null) {
        result = ArrayList<String>()
      }
      result.add(path)
    }
    return if (result != null) result else emptyList<String>()
  }

  override fun buildNodes(
    project: PanelProject,
    files: ProjectFiles,
    runs: List<RunConfigurationResponse>,
  ): List<BuildPanelNodeResponse> {
    val probe = CMakeProbe(project.dir)
    val presets = probe.presets(files, environment)
    // Only the configure commands use this resolved path; the build and test commands below spell
    // "cmake" and "ctest" literally.
    val cmake: String = toolLocator.find("cmake")?.toString() ?: "cmake"
    val conanManifest = ConanManifest.find(project.dir, files)
    val vcpkgManifest = VcpkgManifest.find(project.dir, files)
    // Tasks: presets, or the default configure/build/test tasks, then the Conan install and Makefile nodes.
    val taskNodes: List<BuildPanelNodeResponse> =
      if (presets.any)
        presetNodes(project, files, probe, presets, cmake)
      else
        configureNodes(project, files, probe, cmake, vcpkgManifest != null)
    val trees = probe.trees(files, presets)

    // Targets: build-tree groups, or a single flat group from the default tree.
    val targetSections = ArrayList<BuildPanelNodeResponse>()
    if (presets.any) {
      for (i in trees.indices) {
        val section: BuildPanelNodeResponse? =
          buildTreeNode(project, files, probe, trees[i], i == 0)
        if (section != null) {
          targetSections.add(section)
        }
      }
    } else {
      for (target: CMakeTarget in probe.targets(files)) {
        targetSections.add(
          targetNode(project, files, target, "cmake:" + target.configuration + ":" + target.name),
        )
      }
    }

    val conanInstall: BuildPanelNodeResponse?
    if (conanManifest != null) {
      conanInstall = conanInstallNode(project, probe, conanManifest)
    } else {
      conanInstall = null
    }
    val make: BuildPanelNodeResponse? = MakefileTargets.makeTargetsNode(project, files)
    // Task order is fixed: preset or default tasks, then Conan install, then Makefile targets,
    // with absent optional nodes dropped by listOfNotNull.
    val tasks = RunConfigHelper.createSection("tasks", "Tasks", taskNodes + listOfNotNull(conanInstall, make))
    val targets = RunConfigHelper.createSection("targets", "Targets", targetSections)

    // Dependencies: vcpkg and Conan manifests.
    val dependencySections = ArrayList<BuildPanelNodeResponse>()
    if ((vcpkgManifest != null)) dependencySections.add(vcpkgDependencyNode(vcpkgManifest))
    if ((conanManifest != null)) dependencySections.add(conanDependencyNode(conanManifest))
    val dependencies = RunConfigHelper.createSection("dependencies", "Dependencies", dependencySections)
    // Only saved run configurations whose first argument is cmake, ctest, conan or vcpkg go into
    // this section.
    val runners = RunConfigHelper.createRunnersSection(project.dir, runs) { args -> isKnownTool(args) }
    // listOfNotNull drops any section that createSection or createRunnersSection returns as null.
    return listOfNotNull(tasks, targets, dependencies, runners)
  }

  private fun configureNodes(
    project: PanelProject,
    files: ProjectFiles,
    probe: CMakeProbe,
    cmake: String,
    vcpkgManifest: Boolean,
  ): List<BuildPanelNodeResponse> {
    val syncHint = "Sync the CMake project to configure its build directory."
    val toolchain: CMakeToolchainChoice? =
      probe.toolchain(files, VcpkgLocator.findVcpkgRoot(environment, toolLocator), environment)
    // The second argument is true when the probe reports the project as not yet synced, and the
    // toolchain choice depends on whether a vcpkg root can be located from the environment.
    val configure = probe.configureCommand(cmake, !probe.isSynced(files), toolchain)
    val configureNode = BuildPanelNodeResponse(
      "cmake:configure",
      "Configure",
      "task",
      listOfNotNull("build", toolchainHint(toolchain, vcpkgManifest))
        .joinToString(" · "),
      RunConfigurationRequest(
        (project.name + ": Configure CMake").take(120),
        CommandFormatter.format(configure),
        ProjectFiles.workingDir(project.dir),
        emptyMap(),
        "cmake",
      ),
      null,
      project.manifest,
    )
    // The default build and test tasks use a fixed "build" directory relative to the project.
    val build = listOf("cmake", "--build", "build")
    val buildNode = BuildPanelNodeResponse(
      "cmake:build",
      "Build all",
      "task",
      null,
      RunConfigHelper.createRunConfiguration(
        project.name + ": Build all",
        project.dir,
        build,
        "cmake",
      ),
      null,
      null,
      null,
      null,
      emptyList(),
      (if (probe.isSynced(files))
        null
      else
        syncHint),
    )
    val test = listOf("ctest", "--test-dir", "build", "--output-on-failure")
    val testNode = BuildPanelNodeResponse(
      "cmake:test",
      "Run CTest",
      "task",
      null,
      RunConfigHelper.createRunConfiguration(
        project.name + ": CTest",
        project.dir,
        test,
        "cmake",
      ),
      null,
      null,
      null,
      null,
      emptyList(),
      (if (files.exists(probe.buildDir() + "/CTestTestfile.cmake"))
        null
      else
        "Configure a CMake project with CTest tests first."),
    )
    return listOf(configureNode, buildNode, testNode)
  }

  /**
   * The chosen toolchain's manager decides first; a vcpkg.json without a vcpkg toolchain gets the
   * VCPKG_ROOT hint; with neither, null means no extra detail.
   */
  private fun toolchainHint(toolchain: CMakeToolchainChoice?, vcpkgManifest: Boolean): String? {
    return if ((toolchain?.manager == "vcpkg"))
      "also restores vcpkg.json's dependencies"
    else if ((toolchain?.manager == "conan"))
      "uses Conan's toolchain"
    else if (vcpkgManifest)
      "vcpkg.json's dependencies need VCPKG_ROOT"
    else
      null
  }

  private fun presetNodes(
    project: PanelProject,
    files: ProjectFiles,
    probe: CMakeProbe,
    presets: CMakePresets,
    cmake: String,
  ): List<BuildPanelNodeResponse> {
    val configureNodes = ArrayList<BuildPanelNodeResponse>()
    for (preset: CMakeConfigurePreset in presets.configure) {
      // Detail example: generator "Ninja", build type "Release", path "out/rel" gives "Ninja ·
      // Release · out/rel", with the vcpkg note appended when the toolchain file ends in
      // vcpkg.cmake.
      val detail = listOfNotNull(
        preset.generator,
        preset.buildType,
        preset.path,
        (if ((preset.toolchainFile != null) && preset.toolchainFile!!.endsWith(
            "vcpkg.cmake",
          )
        )
          "also restores vcpkg.json's dependencies"
        else
          null),
      ).joinToString(" · ")
      configureNodes.add(
        BuildPanelNodeResponse(
          "cmake:configure:" + preset.name,
          preset.label,
          "task",
          detail,
          RunConfigurationRequest(
            (project.name + ": Configure " + preset.label).take(120),
            CommandFormatter.format(probe.presetArgs(cmake, preset)),
            ProjectFiles.workingDir(project.dir),
            emptyMap(),
            "cmake",
          ),
          null,
          preset.file,
        ),
      )
    }

    // A project without build presets gets plain cmake --build per configure preset.
    val buildNodes = ArrayList<BuildPanelNodeResponse>()
    if (presets.build.isNotEmpty()) {
      for (preset: CMakeStepPreset in presets.build) {
        // Null when the build preset names no configure preset or one that is not found; the
        // detail then shows only the configuration, and buildHint asks for a configure preset.
        val configure = presets.configure(preset.configurePreset)
        val detail = listOfNotNull(configure?.label, preset.configuration)
          .joinToString(" · ")
        buildNodes.add(
          BuildPanelNodeResponse(
            "cmake:build:" + preset.name,
            preset.label,
            "task",
            detail.ifEmpty { null },
            RunConfigHelper.createRunConfiguration(
              (project.name + ": Build " + preset.label).take(120),
              project.dir,
              listOf("cmake", "--build", "--preset", preset.name),
              "cmake",
            ),
            null,
            preset.file,
            null,
            null,
            emptyList(),
            buildHint(probe, files, presets, configure),
          ),
        )
      }
    } else {
      // No build presets: build each configure preset's directory.
      for (preset: CMakeConfigurePreset in presets.configure) {
        // These ids use the configure preset's name in the same "cmake:build:" form that
        // build-preset nodes use.
        buildNodes.add(
          BuildPanelNodeResponse(
            "cmake:build:" + preset.name,
            preset.label,
            "task",
            preset.path,
            RunConfigHelper.createRunConfiguration(
              (project.name + ": Build " + preset.label).take(120),
              project.dir,
              listOf("cmake", "--build", preset.path),
              "cmake",
            ),
            null,
            null,
            null,
            null,
            emptyList(),
            buildHint(probe, files, presets, preset),
          ),
        )
      }
    }

    val testNodes = ArrayList<BuildPanelNodeResponse>()
    if (presets.test.isNotEmpty()) {
      for (preset: CMakeStepPreset in presets.test) {
        // Resolved the same way as for build presets, so a missing configure preset also yields
        // the build hint here.
        val configure = presets.configure(preset.configurePreset)
        val detail = listOfNotNull(configure?.label, preset.configuration)
          .joinToString(" · ")
        testNodes.add(
          BuildPanelNodeResponse(
            "cmake:test:" + preset.name,
            preset.label,
            "task",
            detail.ifEmpty { null },
            RunConfigHelper.createRunConfiguration(
              (project.name + ": Test " + preset.label).take(120),
              project.dir,
              listOf("ctest", "--preset", preset.name),
              "cmake",
            ),
            null,
            preset.file,
            null,
            null,
            emptyList(),
            testHint(probe, files, presets, configure),
          ),
        )
      }
    } else {
      // No test presets: run ctest in each configure preset's directory.
      for (preset: CMakeConfigurePreset in presets.configure) {
        testNodes.add(
          BuildPanelNodeResponse(
            "cmake:test:" + preset.name,
            preset.label,
            "task",
            preset.path,
            RunConfigHelper.createRunConfiguration(
              (project.name + ": CTest " + preset.label).take(120),
              project.dir,
              listOf("ctest", "--test-dir", preset.path, "--output-on-failure"),
              "cmake",
            ),
            null,
            null,
            null,
            null,
            emptyList(),
            testHint(probe, files, presets, preset),
          ),
        )
      }
    }

    val result = ArrayList<BuildPanelNodeResponse>()
    // groupNode returns null for an empty list, so a category with no presets is left out; groups
    // always come in configure, build, test order.
    val configure: BuildPanelNodeResponse? =
      groupNode("cmake:configure", "Configure", "presets", configureNodes)
    if ((configure != null)) {
      result.add(configure)
    }
    val build: BuildPanelNodeResponse? = groupNode("cmake:build", "Build", "presets", buildNodes)
    if ((build != null)) {
      result.add(build)
    }
    val test: BuildPanelNodeResponse? = groupNode("cmake:test", "Test", "CTest", testNodes)
    if ((test != null)) {
      result.add(test)
    }
    return result
  }

  private fun groupNode(
    id: String,
    label: String,
    noun: String,
    children: List<BuildPanelNodeResponse>,
  ): BuildPanelNodeResponse? {
    // An empty group would show a "0 …" count with nothing under it, so no node is made.
    if (children.isEmpty()) {
      return null
    }
    // Detail is the child count and noun, e.g. three children with noun "presets" gives "3
    // presets".
    return BuildPanelNodeResponse(
      id,
      label,
      "group",
      children.size.toString() + " " + noun,
      null,
      null,
      null,
      null,
      null,
      children,
    )
  }

  // One build tree's targets as a group; null when the tree has none.
  private fun buildTreeNode(
    project: PanelProject,
    files: ProjectFiles,
    probe: CMakeProbe,
    tree: CMakeBuildTree,
    active: Boolean,
  ): BuildPanelNodeResponse? {
    // Target ids include the tree's path, so the same target in two build trees gets distinct ids.
    val children = ArrayList<BuildPanelNodeResponse>()
    for (target: CMakeTarget in probe.targetsIn(files, tree)) {
      children.add(
        targetNode(
          project,
          files,
          target,
          "cmake:" + tree.path + ":" + target.configuration + ":" + target.name,
        ),
      )
    }
    if (children.isEmpty()) {
      return null
    }
    val preset = tree.preset
    // Detail example: path "out/debug", build type "Debug", first tree gives "out/debug · Debug ·
    // active"; missing parts are skipped.
    val detail = listOfNotNull(
      tree.path,
      preset?.buildType,
      if (active)
        "active"
      else
        null,
    ).joinToString(" · ")
    return BuildPanelNodeResponse(
      "tree:" + tree.dir,
      tree.label,
      "group",
      detail,
      null,
      null,
      preset?.file,
      null,
      null,
      children,
    )
  }

  private fun targetNode(
    project: PanelProject,
    files: ProjectFiles,
    target: CMakeTarget,
    id: String,
  ): BuildPanelNodeResponse {
    // Type names are lower-cased with underscores turned to spaces, e.g. "STATIC_LIBRARY" becomes
    // "static library"; blank parts are filtered out before joining.
    val detail = listOf(
      target.type.lowercase(Locale.ROOT).replace('_', ' '),
      target.configuration,
    )
      .filter { it.isNotBlank() }
      .joinToString(" · ")
    // Qualify the name with its configuration, if any.
    val identity = target.name + (if (target.configuration.isBlank()) "" else " (" + target.configuration + ")")
    val buildArgs = ArrayList<String>()
    buildArgs.add("cmake")
    // The target's own build arguments follow a literal "cmake".
    buildArgs.addAll(target.buildArgs())
    val buildRequest = RunConfigHelper.createRunConfiguration(
      (project.name + ": Build " + identity).take(120),
      project.dir,
      buildArgs,
      "cmake",
    )
    val runs = HashMap<String, RunConfigurationRequest>()
    // A "run" entry is added only when the factory yields a request for this target; otherwise the
    // node's run map is empty.
    val run = RunRequestFactory.requestFor(target, project.dir, files)
    if ((run != null)) runs["run"] = run
    return BuildPanelNodeResponse(
      id,
      identity,
      "target",
      detail,
      buildRequest,
      null,
      target.file,
      target.line,
      null,
      emptyList(),
      null,
      runs,
    )
  }

  private fun conanInstallNode(
    project: PanelProject,
    probe: CMakeProbe,
    manifest: ConanManifest,
  ): BuildPanelNodeResponse {
    val conan = toolLocator.find("conan")
    // Example: with a lock file the detail is "conan install into build/ · locked by conan.lock";
    // without one it ends at "build/".
    val detail = ("conan install into build/" + (if ((manifest.lock != null))
      " · locked by conan.lock"
    else
      ""))
    val request = RunConfigHelper.createRunConfiguration(
      (project.name + ": Install Conan dependencies").take(120),
      project.dir,
      probe.conanCommand(if ((conan != null)) conan.toString() else "conan"),
      "cmake",
    )
    val hint = if ((conan != null))
      null
    else
      "Install Conan (pip install conan) to restore this recipe's dependencies."
    return BuildPanelNodeResponse(
      "cmake:conan-install",
      "Install Conan dependencies",
      "task",
      detail,
      request,
      null,
      manifest.file,
      null,
      null,
      emptyList(),
      hint,
    )
  }

  private fun vcpkgDependencyNode(manifest: VcpkgManifest): BuildPanelNodeResponse {
    // The hint is set only when VcpkgLocator reports vcpkg unavailable for this environment and
    // locator.
    return dependencyGroupNode(
      "vcpkg",
      "vcpkg.json",
      manifest.file,
      manifest.dependencies,
      (if (VcpkgLocator.isAvailable(environment, toolLocator))
        null
      else
        "Set VCPKG_ROOT to a vcpkg checkout, or install vcpkg, to restore these dependencies."),
    )
  }

  private fun conanDependencyNode(manifest: ConanManifest): BuildPanelNodeResponse {
    return dependencyGroupNode(
      "conan",
      manifest.file.substringAfterLast('/'),
      manifest.file,
      manifest.dependencies,
      (if ((toolLocator.find("conan") != null))
        null
      else
        "Install Conan (pip install conan) to restore these dependencies."),
    )
  }

  private fun dependencyGroupNode(
    key: String,
    label: String,
    file: String,
    dependencies: List<NativeDependency>,
    hint: String?,
  ): BuildPanelNodeResponse {
    val children = ArrayList<BuildPanelNodeResponse>()
    for (dependency: NativeDependency in dependencies) {
      children.add(
        BuildPanelNodeResponse(
          "dependencies:" + key + ":" + dependency.name + ":" + (dependency.line ?: 0),
          dependency.name,
          "dependency",
          dependency.detail,
          null,
          null,
          dependency.file,
          dependency.line,
        ),
      )
    }
    // Exactly one dependency reads "1 dependency"; zero or several read "dependencies".
    val noun: String = "dependenc" + (if ((dependencies.size == 1))
      "y"
    else
      "ies")
    return BuildPanelNodeResponse(
      "dependencies:" + key,
      label,
      "group",
      dependencies.size.toString() + " " + noun,
      null,
      null,
      file,
      null,
      null,
      children,
      hint,
    )
  }

  companion object {
    // Preset files in the project root.
    private val cmakeManifestNames: List<String> =
      listOf("CMakePresets.json", "CMakeUserPresets.json")

    /**
     * Built once per class: the vcpkg manifest and configuration files, every Conan manifest name
     * from ConanManifest.MANIFESTS, and conan.lock, each later joined to the project directory.
     */
    private val dependencyManifestNames: List<String> =
      ArrayList<String>(
        listOf("vcpkg.json", "vcpkg-configuration.json"),
      ).apply {
      addAll(ConanManifest.MANIFESTS)
      this.add("conan.lock")
    }

    // Run configurations whose command is one of the CMake toolchain's own tools.
    private fun isKnownTool(args: List<*>): Boolean =
      when (args.firstOrNull()) {
        "cmake", "ctest", "conan", "vcpkg" -> true
        else -> false
      }

    /**
     * Without a configure preset there is no tree to look up, so null is returned.
     */
    private fun presetTree(
      probe: CMakeProbe,
      files: ProjectFiles,
      presets: CMakePresets,
      preset: CMakeConfigurePreset?,
    ): CMakeBuildTree? {
      return if (preset != null) probe.treeFor(files, presets, preset) else null
    }

    /**
     * A missing configure preset wins over everything else; a preset whose tree cannot be resolved
     * gets no hint, and a resolved but unconfigured tree gets "Configure <label> first."
     */
    private fun buildHint(
      probe: CMakeProbe,
      files: ProjectFiles,
      presets: CMakePresets,
      preset: CMakeConfigurePreset?,
    ): String? {
      val tree = presetTree(probe, files, presets, preset)
      return if (preset == null)
        "Name a configure preset for it in the presets file."
      else if (tree != null && !probe.isTreeConfigured(files, tree))
        "Configure " + preset.label + " first."
      else
        null
    }

    /**
     * Build problems are reported first; only a configured tree without CTestTestfile.cmake gets
     * the test-specific hint.
     */
    private fun testHint(
      probe: CMakeProbe,
      files: ProjectFiles,
      presets: CMakePresets,
      preset: CMakeConfigurePreset?,
    ): String? {
      val hint = buildHint(probe, files, presets, preset)
      if ((hint != null)) return hint
      val tree = presetTree(probe, files, presets, preset)
      // A non-null tree implies a non-null preset here, so the safe call on the label always
      // yields the preset's label.
      return if ((tree != null) && !files.exists(tree.dir + "/CTestTestfile.cmake"))
        "Configure " + preset?.label + " with CTest tests first."
      else
        null
    }
  }
}
