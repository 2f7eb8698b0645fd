/*
 * Turns an Xcode project into build panel sections: schemes, targets grouped by product kind,
 * Swift package dependencies and matching runners. buildNodes reads the run suggestions and parses
 * the project.pbxproj, then passes both to the section builders. Scheme and target rows reuse a
 * suggestion's run configuration when its display name matches, and otherwise fall back to a
 * build-only xcodebuild request. Every path helper starts from xcodeProject, which finds the
 * .xcodeproj as the manifest's folder or from an XcodeGen spec. Without an .xcodeproj there are no
 * shared schemes, no parsed project and no xcodebuild container. Toolchain and plist parse
 * failures become empty or null results.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.projectmodel.xcode.XcodeScheme
import com.altatix.projectmodel.xcode.XcodeWorkspace
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TuistToolchain
import com.altatix.runner.toolchain.XcodeGenToolchain
import com.altatix.runner.toolchain.XcodeToolchain
import com.dd.plist.ASCIIPropertyListParser
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import app.build.DerivedDataLocator
import app.build.ProjectFiles
import app.build.RunConfigHelper
import app.build.SwiftPackageResolver
import app.build.SyncBuilder
import app.build.Toolchain
import common.XcodeActions

/**
 * Build panel sections of an Xcode project: schemes, targets and package
 * dependencies, for an XcodeGen `project.yml`, a Tuist `Project.swift` or a
 * `.xcodeproj` manifest.
 */
class XcodePanelReader : SyncBuilder {
  override val kinds: Set<String> = setOf("xcode")

  override fun buildNodes(project: PanelProject, files: ProjectFiles, runConfigs: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
    // Suggestions and the parsed project are computed once here and shared with the targets
    // section; buildSection reads its own copies.
    val suggestions = runSuggestions(project, files)
    val pbx = parsePbx(project, files)
    // Shared schemes first; without any, the names of the run suggestions.
    val schemeNames = schemeNames(project, files).ifEmpty {
      // Suggestion names are reduced to display names, so 'Run: MyApp (iOS)' and 'Run: MyApp
      // (macOS)' both become 'MyApp' and distinct keeps one scheme.
      suggestions.map { displayName(it.definition.name) }.distinct()
    }
    // Null when no .xcodeproj is found; the package dependencies then get neither a resolved path
    // nor its text.
    val resolved = packageResolvedPath(project, files)
    // listOfNotNull drops the sections that came out null, such as Targets when the pbxproj could
    // not be parsed.
    return listOfNotNull(
      buildSection(project, files, schemeNames, pbx?.configurations ?: emptyList(), "files"),
      pbx?.let { buildTargetsSection(project, files, it, suggestions) },
      SwiftPackageResolver.buildPackageDependencies(pbx?.packages ?: emptyList(), resolved, resolved?.let {
        files.readText(it, ProjectFiles.MAX_READ)
      }),
      RunConfigHelper.createRunnersSection(project.dir, runConfigs) { args ->
        args.any { it == "xcodebuild" || it == "xcodegen" || it == "tuist" }
      },
    )
  }

  /**
   * Files that define the project: the manifest, the `project.pbxproj`, and the
   * `-project`/`-workspace` selectors as pseudo-paths, each workspace selector
   * beside its workspace's contents file.
   */
  override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
    // For a project.yml manifest, the project name comes from the XcodeGen spec; otherwise the
    // manifest's own folder must be an .xcodeproj. With neither, only the manifest is reported.
    val xcodeproj = when {
      project.manifest.substringAfterLast('/') == "project.yml" -> files.readText(project.manifest)
        ?.let { XcodeGenToolchain.xcodeProject(it) }
        ?.let { ProjectFiles.join(project.dir, "$it.xcodeproj") }
      else -> ProjectFiles.parentDir(project.manifest).takeIf { it.endsWith(".xcodeproj") }
    } ?: return listOf(project.manifest)

    // The selector pseudo-path is the joined argument list, not a file on disk.
    val projectSelector = XcodeActions.joinArgs(listOf("-project", xcodeproj))
    val workspaces = workspaceFiles(project, files).flatMap { workspace ->
      val selector = XcodeActions.joinArgs(listOf("-workspace", ProjectFiles.parentDir(workspace)))
      // Each workspace adds its contents file, followed directly by its -workspace selector.
      listOf(ProjectFiles.join(project.dir, workspace), ProjectFiles.join(project.dir, selector))
    }
    // distinct keeps the first position of any repeated path.
    return (listOf(project.manifest, ProjectFiles.join(xcodeproj, "project.pbxproj"), projectSelector) + workspaces)
      .distinct()
  }

  /** The shared schemes of the project and its workspaces: their names, or their paths with [withPaths]. */
  fun schemeNames(project: PanelProject, files: ProjectFiles, withPaths: Boolean = false): List<String> {
    // There is no project to scope schemes to, so the list is empty.
    val xcodeproj = xcodeProject(project, files) ?: return emptyList()
    val xcodeprojName = xcodeproj.substringAfterLast('/')
    // Only shared schemes match, such as 'App.xcodeproj/xcshareddata/xcschemes/App.xcscheme';
    // schemes under xcuserdata do not.
    return files.listFiles(project.dir)
      .filter { it.endsWith(".xcscheme") && "/xcshareddata/xcschemes/" in "/$it" }
      .filter {
        // The first path segment must be this .xcodeproj or any .xcworkspace. Schemes of other
        // projects, or of containers nested in subfolders, are dropped.
        val owner = it.substringBefore('/')
        owner == xcodeprojName || owner.endsWith(".xcworkspace")
      }
      .sorted()
      .map { if (withPaths) ProjectFiles.join(project.dir, it) else it.substringAfterLast('/').removeSuffix(".xcscheme") }
  }

  /**
   * Run suggestions from the XcodeGen/Tuist toolchain that owns the manifest
   * or whose spec sits beside it, plus those read from the `.xcodeproj`.
   */
  private fun runSuggestions(project: PanelProject, files: ProjectFiles): List<RunSuggestion> {
    // These specs beside the project are checked only when the manifest itself is neither spec.
    val yml = ProjectFiles.join(project.dir, "project.yml")
    val tuist = ProjectFiles.join(project.dir, "Project.swift")
    // A manifest that belongs to a toolchain goes to that toolchain as is;
    // otherwise a spec beside the project picks the toolchain.
    val manifestName = project.manifest.substringAfterLast('/')
    // Pairs the toolchain with the spec file it should read.
    val tool: Pair<Toolchain, String>? = when {
      manifestName == "project.yml" -> XcodeGenToolchain() to project.manifest
      manifestName == "Project.swift" -> TuistToolchain() to project.manifest
      else -> when {
        files.exists(yml) -> XcodeGenToolchain() to yml
        files.exists(tuist) -> TuistToolchain() to tuist
        else -> null   // plain-Xcode folder project: `.xcodeproj` path below
      }
    }
    // Toolchain failures become an empty list. Rewriting kind makes each definition carry the
    // producing toolchain's id.
    val toolSuggestions = if (tool == null) emptyList() else {
      val (toolchain, manifest) = tool
      runCatching { toolchain.suggest(manifest, files) }.getOrDefault(emptyList())
        // Suggestions that still need a setup step are left out.
        .filter { it.setup == null }
        // Attributed to the toolchain that produced them.
        .map { it.copy(definition = it.definition.copy(kind = toolchain.id)) }
    }
    // The project file yields suggestions too; those a toolchain already
    // made win by display name.
    val covered = toolSuggestions.map { displayName(it.definition.name) }.toSet()
    // Existence is checked because a manifest inside an .xcodeproj yields this path even when no
    // pbxproj is there.
    val pbxproj = xcodeProject(project, files)?.let { ProjectFiles.join(it, "project.pbxproj") }
    val xcodeSuggestions = if (pbxproj != null && files.exists(pbxproj)) {
      val toolchain = XcodeToolchain()
      runCatching { toolchain.suggestFromPbxproj(pbxproj, files) }.getOrDefault(emptyList())
        .filter { it.setup == null }  // same as above
        .map { it.copy(definition = it.definition.copy(kind = toolchain.id)) }
    } else emptyList()
    // Toolchain suggestions come first, in their own order. An Xcode suggestion is added only if
    // its display name, such as 'MyApp' from 'Build: MyApp (macOS)', is not already taken.
    return toolSuggestions + xcodeSuggestions.filter { displayName(it.definition.name) !in covered }
  }

  /**
   * Drops everything up to the first ': ', then the first matching platform suffix: 'Run: MyApp
   * (iOS)' gives 'MyApp'. A name without ': ' is kept whole before the suffix check.
   */
  private fun displayName(name: String): String {
    val target = name.substringAfter(": ")
    return platformSuffixes.firstOrNull(target::endsWith)?.let { target.removeSuffix(it) } ?: target
  }

  // ---- scheme detail ----------------------------------------------------------

  fun buildSection(
    project: PanelProject,
    files: ProjectFiles,
    schemeNames: List<String>,
    configurations: List<String>,
    group: String,
  ): BuildPanelNodeResponse? {
    // Suggestions and the pbxproj are read again here, independently of the caller's copies.
    val suggestions = runSuggestions(project, files)
    val pbx = parsePbx(project, files)
    val schemes = mutableListOf<BuildPanelNodeResponse>()
    // A name listed twice, for example a scheme shared by both the .xcodeproj and a workspace,
    // yields one row, so row ids don't repeat.
    for (name in schemeNames.distinct()) {
      val suggestion = suggestions.firstOrNull { displayName(it.definition.name) == name }
      // Without a parsed project, every scheme is treated as an iOS Simulator scheme.
      val platform = pbx?.platformOf(name) ?: "iOS Simulator"
      // A matching suggestion supplies the run configuration and actions. Otherwise the row gets a
      // build-only request when the pbxproj parsed, and xcodebuild actions when a container is
      // found.
      schemes.add(
        BuildPanelNodeResponse(
          id = "scheme:${project.manifest}:$name", name = name, kind = "scheme",
          description = if (suggestion != null) "runs the app" else null,
          runConfiguration = suggestion?.definition
            ?: pbx?.let { buildSchemeRequest(project, files, name, platform) },
          file = schemeNames(project, files, withPaths = true)
            .firstOrNull { it.substringAfterLast('/').removeSuffix(".xcscheme") == name },
          group = group,
          actions = (suggestion?.actions ?: xcodeContainerArgs(project, files)?.let {
            // The simulator flag is true only for the iOS Simulator platform. Each action's kind
            // is then set to the suggestion's kind, or xcode.
            XcodeActions.actionsFor(projectName(project, files), name, it, project.dir, platform == "iOS Simulator",
              derivedDataPath(project, files))
          } ?: emptyMap()).mapValues { (_, request) ->
            request.copy(kind = suggestion?.definition?.kind ?: "xcode")
          },
        )
      )
    }
    // Configurations become a subtitle such as 'Debug · Release'; an empty list gives no subtitle.
    return RunConfigHelper.createSection(
      id = "schemes", name = "Schemes", nodes = schemes,
      subtitle = configurations.takeIf { it.isNotEmpty() }?.joinToString(" · "),
      group = group,
    )
  }

  /** Build-only request for an arbitrary scheme. */
  private fun buildSchemeRequest(
    project: PanelProject,
    files: ProjectFiles,
    scheme: String,
    platform: String,
  ): RunConfigurationRequest? {
    // Without a container, no xcodebuild command can be formed.
    val container = xcodeContainerArgs(project, files) ?: return null
    // For scheme Kit on iOS Simulator: xcodebuild -project App.xcodeproj -scheme Kit -destination
    // 'generic/platform=iOS Simulator' build, run in the project folder.
    return RunConfigHelper.createRunConfiguration(
      name = "${project.name}: build $scheme",
      cwd = project.dir,
      command = listOf("xcodebuild") + container +
        listOf("-scheme", scheme, "-destination", "generic/platform=$platform", "build"),
      kind = "xcode",
    )
  }

  /**
   * Resolves the .xcodeproj path, or the manifest path when there is none, against files.root()
   * before the lookup.
   */
  private fun derivedDataPath(project: PanelProject, files: ProjectFiles): String =
    DerivedDataLocator.locate(
      projectName(project, files),
      files.root().resolve(xcodeProject(project, files) ?: project.manifest).toString(),
    )

  /**
   * The container `xcodebuild` is pointed at: the first workspace whose
   * contents list the `.xcodeproj`, else the `.xcodeproj` itself.
   */
  fun xcodeContainerArgs(project: PanelProject, files: ProjectFiles): List<String>? {
    val xcodeproj = xcodeProject(project, files) ?: return null
    // Only the bare folder name is matched and passed on, so the container argument is relative to
    // project.dir.
    val base = xcodeproj.substringAfterLast('/')
    // Workspaces are tried in sorted path order. The first whose parsed contents list this project
    // wins, and unreadable contents files are skipped.
    val workspace = workspaceFiles(project, files)
      .firstOrNull { contentsFile ->
        files.readText(ProjectFiles.join(project.dir, contentsFile))
          ?.let { XcodeWorkspace.parse(it) }
          ?.lists(base) == true
      }
    // The first segment of a contents path is the workspace folder:
    // 'App.xcworkspace/contents.xcworkspacedata' gives 'App.xcworkspace'.
    return if (workspace != null) listOf("-workspace", workspace.substringBefore('/'))
    else listOf("-project", base)
  }

  /** The `Package.resolved` of the container `xcodebuild` is pointed at: the workspace's, or the project's own workspace's. */
  private fun packageResolvedPath(project: PanelProject, files: ProjectFiles): String? {
    // The two-element container list is destructured into the flag and the path.
    val (flag, container) = xcodeContainerArgs(project, files) ?: return null
    // A plain project uses its embedded workspace: 'App.xcodeproj' becomes
    // 'App.xcodeproj/project.xcworkspace'.
    val workspace = if (flag == "-workspace") container else "$container/project.xcworkspace"
    return ProjectFiles.join(project.dir, "$workspace/xcshareddata/swiftpm/Package.resolved")
  }

  /** The workspace contents files under the project's folder, sorted. */
  private fun workspaceFiles(project: PanelProject, files: ProjectFiles): List<String> =
    files.listFiles(project.dir).filter { XcodeWorkspace.isWorkspaceContents(it) }.sorted()

  /** The `.xcodeproj` the manifest lies in, or the one its XcodeGen spec generates. */
  private fun xcodeProject(project: PanelProject, files: ProjectFiles): String? {
    val parent = ProjectFiles.parentDir(project.manifest)
    // A manifest inside an .xcodeproj, such as its project.pbxproj, names the project directly.
    if (parent.endsWith(".xcodeproj")) return parent
    // An XcodeGen spec counts only once its generated pbxproj exists. A Tuist manifest outside an
    // .xcodeproj resolves to nothing.
    xcodeGenProjectPath(project, files)?.let { return ProjectFiles.parentDir(it) }
    return null
  }

  /**
   * 'Sub/App.xcodeproj' gives 'App'; without an .xcodeproj, the project's own name is used.
   */
  private fun projectName(project: PanelProject, files: ProjectFiles): String =
    xcodeProject(project, files)?.substringAfterLast('/')?.removeSuffix(".xcodeproj") ?: project.name

  /** The `project.pbxproj` XcodeGen generates from this manifest, if it exists. */
  private fun xcodeGenProjectPath(project: PanelProject, files: ProjectFiles): String? {
    if (project.manifest.substringAfterLast('/') != "project.yml") return null
    val spec = files.readText(project.manifest) ?: return null
    val name = XcodeGenToolchain.xcodeProject(spec) ?: return null
    // A spec naming App gives '<dir>/App.xcodeproj/project.pbxproj'.
    val path = ProjectFiles.join(project.dir, "$name.xcodeproj/project.pbxproj")
    return if (files.exists(path)) path else null
  }

  private fun parsePbx(project: PanelProject, files: ProjectFiles): Pbx? {
    val xcodeproj = xcodeProject(project, files) ?: return null
    val pbxFile = ProjectFiles.join(xcodeproj, "project.pbxproj")
    // Read with a 16 MiB cap.
    val text = files.readText(pbxFile, ProjectFiles.MAX_READ)
      ?: return null
    val plist = runCatching {
      // A parse error, or a root that is not a dictionary, gives null.
      ASCIIPropertyListParser.parse(text.toByteArray(Charsets.UTF_8)) as? NSDictionary
    }.getOrNull() ?: return null
    // All objects sit in one 'objects' dictionary keyed by ID; the project itself is looked up by
    // the ID stored in 'rootObject'.
    val objects = dictionaryAt(plist, "objects") ?: return null
    val rootDict = dictionaryAt(objects, stringAt(plist, "rootObject")) ?: return null

    // Exact product types are tested before the 'extension' substring, so any other type
    // containing 'extension' groups as an extension and everything else as other.
    fun productKind(type: String?): String = when {
      type == "com.apple.product-type.application" -> "app"
      type == "com.apple.product-type.application.watchapp2" -> "app"
      type == "com.apple.product-type.application.on-demand-install-capable" -> "app"
      type == "com.apple.product-type.tool" -> "tool"
      type == "com.apple.product-type.framework" -> "framework"
      type == "com.apple.product-type.framework.static" -> "framework"
      type == "com.apple.product-type.library.static" -> "library"
      type == "com.apple.product-type.library.dynamic" -> "library"
      type == "com.apple.product-type.bundle.unit-test" -> "unit-tests"
      type == "com.apple.product-type.bundle.ui-testing" -> "ui-tests"
      type?.contains("extension") == true -> "extension"
      else -> "other"
    }

    // Only SDKROOT 'macosx' means macOS; any other value, or none, falls back to iOS Simulator.
    fun platformOf(sdkRoot: String?): String = if (sdkRoot == "macosx") "macOS" else "iOS Simulator"

    val projectConfigurations = configurationsOf(objects, stringAt(rootDict, "buildConfigurationList"))
    // The first project configuration that sets SDKROOT supplies the default for targets that set
    // none.
    val projectSdk = projectConfigurations.firstNotNullOfOrNull { config ->
      dictionaryAt(config, "buildSettings")?.let { stringAt(it, "SDKROOT") }
    }

    // Only PBXNativeTarget entries are kept, in the project's target order; targets without a name
    // are dropped.
    val targets = stringsAt(rootDict, "targets")
      .mapNotNull { dictionaryAt(objects, it) }
      .filter { stringAt(it, "isa") == "PBXNativeTarget" }
      .mapNotNull { target ->
        val name = stringAt(target, "name") ?: return@mapNotNull null
        // A target's own SDKROOT overrides the project's. For example, a macosx target under an
        // iphoneos project is listed as macOS.
        val sdk = configurationsOf(objects, stringAt(target, "buildConfigurationList"))
          .firstNotNullOfOrNull { config -> dictionaryAt(config, "buildSettings")?.let { stringAt(it, "SDKROOT") } }
          ?: projectSdk
        Target(name, productKind(stringAt(target, "productType")), platformOf(sdk))
      }
    // Configuration names come from the project-level list only, without repeats.
    val configNames = projectConfigurations.mapNotNull { stringAt(it, "name") }.distinct()
    return Pbx(targets, configNames, schemeTargets(project, files), SwiftPackageResolver.parsePackageReferences(pbxFile, objects, rootDict))
  }

  /** scheme name -> the first target it builds, or its own name when none is read. */
  private fun schemeTargets(project: PanelProject, files: ProjectFiles): Map<String, String> =
    schemeNames(project, files, withPaths = true).associate { path ->
      val name = path.substringAfterLast('/').removeSuffix(".xcscheme")
      // A scheme that can't be read, or builds nothing, maps to its own name. With two scheme
      // files of one name, the later path in sorted order wins.
      name to (files.readText(path)?.let { XcodeScheme.parse(it) }?.builds?.firstOrNull() ?: name)
    }

  /** The configurations of the configuration list that [listRef] names. */
  private fun configurationsOf(objects: NSDictionary, listRef: String?): List<NSDictionary> =
    dictionaryAt(objects, listRef)
      ?.let { list -> stringsAt(list, "buildConfigurations").mapNotNull { dictionaryAt(objects, it) } }
      ?: emptyList()

  /**
   * A null key gives null, so a missing reference passes straight through.
   */
  private fun dictionaryAt(dictionary: NSDictionary, key: String?): NSDictionary? =
    key?.let { dictionary.objectForKey(it) as? NSDictionary }

  /** A scalar value as text; nested dictionaries and arrays give null. */
  private fun stringAt(dictionary: NSDictionary, key: String): String? =
    dictionary.objectForKey(key)?.takeIf { it !is NSDictionary && it !is NSArray }?.toString()

  /**
   * Each element is rendered with toString; a missing key or a non-array value gives an empty
   * list.
   */
  private fun stringsAt(dictionary: NSDictionary, key: String): List<String> =
    (dictionary.objectForKey(key) as? NSArray)?.array?.map { it.toString() } ?: emptyList()

  private data class Target(val name: String, val kind: String, val platform: String)

  /**
   * Summary of the parsed project: targets, configuration names, a map from scheme to built
   * target, and package nodes.
   */
  private data class Pbx(
    val targets: List<Target>,
    val configurations: List<String>,
    val schemes: Map<String, String>,   // scheme -> built target
    val packages: List<BuildPanelNodeResponse>,
  ) {
    /** The platform of the target the scheme builds (or the target named like
     *  the scheme), else of the first target. */
    fun platformOf(scheme: String): String =
      (targets.firstOrNull { it.name == (schemes[scheme] ?: scheme) } ?: targets.firstOrNull())
        ?.platform ?: "iOS Simulator"
  }

  companion object {
    /** Order of the target groups in the Targets section. */
    private val KIND_ORDER = listOf("app", "tool", "framework", "library",
      "extension", "unit-tests", "ui-tests", "other")

    /**
     * Every kind that productKind returns has a label here, so the getValue calls below find an
     * entry.
     */
    private val KIND_LABELS = mapOf(
      "app" to "app", "tool" to "command-line tool", "framework" to "framework",
      "library" to "library", "extension" to "extension",
      "unit-tests" to "unit tests", "ui-tests" to "UI tests", "other" to "other",
    )

    /**
     * displayName checks these in order and removes only the first suffix that matches.
     */
    private val platformSuffixes = listOf(" (iOS)", " (macOS)")
  }

  private fun buildTargetsSection(
    project: PanelProject,
    files: ProjectFiles,
    pbx: Pbx,
    suggestions: List<RunSuggestion>,
  ): BuildPanelNodeResponse? {
    val grouped = pbx.targets.groupBy { it.kind }
    // Groups are ordered by their position in KIND_ORDER, whatever the order of the targets.
    val kindNodes = grouped.toSortedMap(compareBy { KIND_ORDER.indexOf(it) })
      .map { (kind, targets) ->
        BuildPanelNodeResponse(
          id = "targets/${project.manifest}/$kind", name = KIND_LABELS.getValue(kind),
          kind = "group",
          children = targets.map { target ->
            // Framework/library/extension rows build the scheme of their
            // name; apps and tools reuse a run suggestion.
            val run = when (kind) {
              "framework", "library", "extension" ->
                buildSchemeRequest(project, files, target.name, target.platform)
              "app", "tool" ->
                suggestions.firstOrNull { displayName(it.definition.name) == target.name }
                  ?.definition
              else -> null
            }
            // Every target row points at the manifest as its file. Test and other kinds get no run
            // configuration.
            BuildPanelNodeResponse(
              id = "target:${project.manifest}:${target.name}", name = target.name,
              kind = "target", description = KIND_LABELS.getValue(kind),
              runConfiguration = run, file = project.manifest,
            )
          },
        )
      }
    return RunConfigHelper.createSection(id = "targets", name = "Targets", nodes = kindNodes)
  }

}
