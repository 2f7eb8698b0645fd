/*
 * Builds the Gradle part of a build panel from a project's files: a list of Gradle projects, a
 * task list per project, per-project dependency lists, and run configurations. buildNodes computes
 * the projects first, then derives tasks from them, and both feed tree builders that nest projects
 * by their colon-separated paths. Task lists come from the plugins each project applies. Catalog
 * aliases are resolved to plugin ids, and buildSrc convention scripts are followed recursively.
 * Parsed scripts are cached only within one collectTasks call, and any section that comes back
 * null is dropped from the result.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.GradleProject
import com.altatix.compiler.structure.panel.GradleTask
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.gradle.CatalogLibrary
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript

/** Panel nodes for Gradle projects. */
class GradlePanelBuilder : SyncBuilder {
  override val kinds: Set<String> = setOf("gradle")

  public override fun buildNodes(
    project: PanelProject,
    files: ProjectFiles,
    configs: List<RunConfigurationResponse>,
  ): List<BuildPanelNodeResponse> {
    val projects = collectProjects(project, files)
    // collectTasks reads the root script from projects.first(), so it must get the list from
    // collectProjects, which puts the root at index 0.
    val tasks = collectTasks(project, files, projects)
    return listOfNotNull(
      buildTasksNode(project, files, projects, tasks, "files"),
      buildModulesNode(project, files, projects),
      buildDependenciesNode(project, files, projects),
      RunConfigHelper.createRunnersSection(project.dir, configs) { hasGradleMarker(it) },
    )
  }

  /** The Gradle wrapper script, when the project has one. */
  override fun getManifestFiles(
    project: PanelProject,
    files: ProjectFiles,
  ): List<String> =
    listOf(ProjectFiles.join(project.dir, "gradlew")).filter {
      // The result is either empty or holds just the wrapper path.
      files.exists(it)
    }

  /** The root project, the settings modules and their missing parent projects, sorted by path. */
  fun collectProjects(
    project: PanelProject,
    files: ProjectFiles,
  ): List<GradleProject> {
    // The root always has path ":" and is placed first, outside the sort.
    val root =
      GradleProject(
        path = ":",
        dir = project.dir,
        build = findBuildScript(project.dir, files),
      )
    val modules =
      ModuleScanner.findModules(files.root(), files.listFiles(), project.dir).map {
        GradleProject(it.path, it.dir, findBuildScript(it.dir, files), it.application)
      }

    val byPath = modules.associateBy { it.path }
    // Parent paths that are not modules themselves get synthetic projects without a build script.
    // For example, module ":a:b:c" yields ":a:b" and ":a", the chain stops before ":", and ":a:b"
    // maps to the directory a/b.
    val ancestors =
      modules
        .flatMap { module ->
          generateSequence(module.parent) { GradleProject.parentPath(it) }
            .takeWhile { it != ":" }
            .toList()
        }.distinct()
        .filter { it !in byPath }
        .map { GradleProject(it, ProjectFiles.join(project.dir, it.removePrefix(":").replace(':', '/')), null) }

    // Only the non-root projects are sorted by path. buildModulesNode drops index 0 on the
    // assumption that it is the root.
    return listOf(root) + (modules + ancestors).sortedBy { it.path }
  }

  fun collectTasks(
    project: PanelProject,
    files: ProjectFiles,
    projects: List<GradleProject>,
  ): Map<String, List<GradleTask>> {
    // The catalog maps plugin aliases to ids for collectPlugins.
    val catalog =
      files.readText(ProjectFiles.join(project.dir, "gradle/libs.versions.toml"))
        .let(CatalogParser::parse)
    val scripts = buildSrcScripts(project.dir, files)
    // Each script path is read and parsed at most once per call, including repeated visits to
    // convention scripts. A file that cannot be read is cached as an empty GradleScript.
    val cache = HashMap<String, GradleScript>()

    fun script(path: String): GradleScript =
      cache.getOrPut(path) {
        files.readText(path)?.let { GradleScriptParser.parse(path, it) } ?: GradleScript()
      }

    val rootScript = projects.first().build?.let(::script) ?: GradleScript()
    // These are the plugins the root applies to subprojects and to all projects; they are added to
    // every non-root project's own plugins.
    val rootPlugins =
      collectPlugins(
        catalog,
        scripts,
        ::script,
        rootScript.forSubprojects + rootScript.forAll,
        emptySet(),
      )

    val result = LinkedHashMap<String, List<GradleTask>>(maxOf(projects.size * 2, 16))
    projects.forEach { item ->
      val module = item.build?.let(::script) ?: GradleScript()
      val isRoot = item.path == ":"
      val plugins =
        if (isRoot) {
          // The root gets its own plugins plus those applied to all projects, but not those
          // applied only to subprojects.
          collectPlugins(
            catalog,
            scripts,
            ::script,
            rootScript.plugins + rootScript.forAll,
            emptySet(),
          )
        } else {
          rootPlugins +
            collectPlugins(
              catalog,
              scripts,
              ::script,
              module.plugins,
              emptySet(),
            )
        }
      // Tasks are keyed by name, so plugin-derived tasks come first and a script-declared task
      // with the same name replaces one in place. For example, if a plugin yields "test" with a
      // description and the script declares "test" without one, the entry keeps the plugin's
      // description, takes the group from the script (lowercased, or "other"), and points at the
      // build file and line.
      val tasks = LinkedHashMap<String, GradleTask>()
      // The last argument is true only when the build script is a .kts file.
      TaskCatalog.tasksFor(plugins, isRoot, item.build?.endsWith(".kts") ?: false).forEach {
        tasks[it.name] = it
      }
      module.tasks.forEach { task ->
        tasks[task.name] =
          GradleTask(
            name = task.name,
            group = task.group?.lowercase() ?: "other",
            description = task.description ?: tasks[task.name]?.description,
            file = item.build,
            line = task.line,
          )
      }
      // Every project gets an entry, even when its task list is empty.
      result[item.path] = tasks.values.toList()
    }
    return result
  }

  fun buildTasksNode(
    project: PanelProject,
    files: ProjectFiles,
    projects: List<GradleProject>,
    tasks: Map<String, List<GradleTask>>,
    label: String,
  ): BuildPanelNodeResponse? {
    // When no wrapper is located, the plain "gradle" command is used.
    val commandName = GradleWrapperLocator.locate(project.dir, files) ?: "gradle"
    // includeEmpty is true, so every project path appears in the tree even without tasks.
    return buildNode("tasks", "Tasks", "tasks", projects, tasks.keys, label, true) { path ->
      groups(project, tasks, label, commandName, path)
    }
  }

  fun buildNode(
    id: String,
    title: String,
    prefix: String,
    projects: List<GradleProject>,
    entryPaths: Collection<String>,
    label: String,
    includeEmpty: Boolean,
    childrenOf: (String) -> List<BuildPanelNodeResponse>,
  ): BuildPanelNodeResponse? {
    val byPath = projects.associateBy { it.path }
    // Every ancestor of each project and entry path is added, and the sorted set removes
    // duplicates. For example, ":a:b" contributes ":a:b", ":a" and ":".
    val paths =
      (projects.map { it.path } + entryPaths)
        .flatMap { path ->
          generateSequence(path) { GradleProject.parentPath(it) }.toList()
        }.toSortedSet()
    // Paths are grouped under their parent path. The top level is built from groups[":"], and the
    // root's own entries come from childrenOf(":").
    val groups =
      paths.groupBy {
        GradleProject.parentPath(it)
      }

    fun build(path: String): BuildPanelNodeResponse? {
      val children = (groups[path] ?: emptyList()).mapNotNull(::build)
      val entries = childrenOf(path)
      // With includeEmpty false, a subtree is pruned when it has no entries at any depth.
      if (!includeEmpty && entries.isEmpty() && children.isEmpty()) return null
      // A path's own entries come before its child module nodes.
      return BuildPanelNodeResponse(
        id = "$prefix/$path",
        name = path.substringAfterLast(':'),
        kind = "module",
        description = byPath[path]?.takeIf { it.application }?.let { "application" },
        file = byPath[path]?.build,
        group = label,
        children = entries + children,
      )
    }

    return RunConfigHelper.createSection(
      id = id,
      name = title,
      nodes = childrenOf(":") + (groups[":"] ?: emptyList()).mapNotNull(::build),
      group = label,
    )
  }

  private fun collectDependencies(
    project: GradleProject,
    files: ProjectFiles,
    catalog: Map<String, CatalogLibrary>,
  ): List<Pair<String, BuildPanelNodeResponse>> {
    // A project without a build script, or one whose script cannot be read, has no dependencies.
    val build = project.build ?: return emptyList()
    val content = files.readText(build) ?: return emptyList()
    return DependencyParser.parseDependencies(build, content).map { dependency ->
      val library = dependency.accessor?.lowercase()?.let(catalog::get)
      // The display target is chosen in order: explicit coordinate, catalog module, project
      // reference, raw accessor, unread text, and otherwise an empty string.
      val target =
        dependency
          .coordinate
          ?: library?.module
          ?: dependency.project
          ?: dependency.accessor
          ?: dependency.unread
          ?: ""
      val version = dependency.version ?: library?.version
      // No structured dependency is attached for unread entries or for accessors missing from the
      // catalog. Otherwise the kind is "project" when a project reference exists and "library" in
      // all other cases.
      val pinned =
        when {
          dependency.unread != null -> null
          dependency.accessor != null && library == null -> null
          else -> {
            val kind = if (dependency.project != null) "project" else "library"
            DependencyNodeResponse(target, kind, version, scope = dependency.configuration)
          }
        }
      dependency.configuration to
        BuildPanelNodeResponse(
          id = "dependency:$build:${dependency.line}:$target",
          name = target,
          kind = "dependency",
          description = version ?: dependency.accessor?.takeIf { library == null }?.let { "not in the catalog" },
          file = build,
          line = dependency.line,
          dependency = pinned,
        )
    }
  }

  fun buildDependenciesNode(
    project: PanelProject,
    files: ProjectFiles,
    projects: List<GradleProject>,
  ): BuildPanelNodeResponse? {
    val catalog =
      CatalogParser.librariesByAlias(files.readText(ProjectFiles.join(project.dir, "gradle/libs.versions.toml")))
    val byPath = LinkedHashMap<String, List<Pair<String, BuildPanelNodeResponse>>>()
    // Dependencies are collected for every project up front, so the buildNode callback only needs
    // a map lookup.
    projects.forEach { byPath[it.path] = collectDependencies(it, files, catalog) }
    // With no extra entry paths and includeEmpty false, projects without dependencies are pruned.
    return buildNode(
      "dependencies",
      "Dependencies",
      "dependencies",
      projects,
      emptyList(),
      "files",
      false,
    ) { path ->
      dependencySection(byPath, path)
    }
  }

  private fun buildModulesNode(
    project: PanelProject,
    files: ProjectFiles,
    projects: List<GradleProject>,
  ): BuildPanelNodeResponse? {
    // drop(1) removes the root so it does not appear as its own child. The remaining projects are
    // grouped by parent path.
    val byParent =
      projects
        .drop(1)
        .groupBy {
          it.parent
        }

    fun build(project: GradleProject): BuildPanelNodeResponse =
      BuildPanelNodeResponse(
        id = "module:${project.path}",
        name = project.name,
        kind = "module",
        description = if (project.application) "application" else null,
        file = project.build,
        children = (byParent[project.path] ?: emptyList()).map(::build),
      )
    // A buildSrc node appears only when buildSrc has a conventional build script, and it is
    // appended after the module tree.
    val buildSrc =
      findBuildScript(ProjectFiles.join(project.dir, "buildSrc"), files)?.let {
        BuildPanelNodeResponse(
          id = "module:buildSrc",
          name = "buildSrc",
          kind = "module",
          description = "build logic",
          file = it,
        )
      }
    val modulesTree = (byParent[":"] ?: emptyList()).map(::build) + listOfNotNull(buildSrc)
    return RunConfigHelper.createSection(
      id = "modules",
      name = "Modules",
      nodes = modulesTree,
    )
  }

  /** buildSrc scripts keyed by their file name without the Gradle script extensions. */
  private fun buildSrcScripts(
    dir: String,
    files: ProjectFiles,
  ): Map<String, String> {
    val sourceDir = ProjectFiles.join(dir, "buildSrc/src/main")
    return files
      .listFiles(sourceDir)
      .filter { it.endsWith(".gradle.kts") || it.endsWith(".gradle") }
      .associate {
        // The key is the bare file name. For example, "kotlin/conv.gradle.kts" becomes "conv". If
        // two files share a name, the later one wins.
        it.substringAfterLast('/').removeSuffix(".kts").removeSuffix(".gradle") to
          ProjectFiles.join(sourceDir, it)
      }
  }

  /** Applied plugin ids, including those applied through buildSrc convention plugins. */
  private fun collectPlugins(
    catalog: Map<String, String>,
    scripts: Map<String, String>,
    script: (String) -> GradleScript,
    plugins: List<GradlePlugin>,
    seen: Set<String>,
  ): Set<String> =
    plugins
      .flatMap { plugin ->
        val id = if (plugin.alias) catalog[plugin.id] ?: plugin.id else plugin.id
        // seen holds the ids on the current expansion chain. A convention that is already on the
        // chain is still listed but not expanded again, which stops cyclic applications from
        // recursing forever.
        val convention = scripts[id]?.takeIf { id !in seen }
        if (convention == null) {
          listOf(id)
        } else {
          val nested = collectPlugins(catalog, scripts, script, script(convention).plugins, seen + id)
          listOf(id) + nested
        }
      }.toSet()

  /** The conventional build script of a project directory, or null when there is none. */
  private fun findBuildScript(
    dir: String,
    files: ProjectFiles,
  ): String? =
    SCRIPT_NAMES
      .map {
        ProjectFiles.join(dir, it)
      }.firstOrNull { files.exists(it) }

  private fun dependencySection(
    byProject: Map<String, List<Pair<String, BuildPanelNodeResponse>>>,
    path: String,
  ): List<BuildPanelNodeResponse> =
    (byProject[path] ?: emptyList())
      .groupBy({ it.first }, { it.second })
      .toSortedMap(groupComparator)
      .map { (configuration, items) ->
        BuildPanelNodeResponse(
          id = "dependencies/$path/$configuration",
          name = configuration,
          kind = "group",
          description = items.size.toString(),
          children = items,
        )
      }

  public companion object {
    /** Known dependency configurations, in display order. */
    private val configurationOrder =
      listOf(
        "api",
        "implementation",
        "compileOnly",
        "runtimeOnly",
        "testImplementation",
        "testRuntimeOnly",
      )

    /**
     * Unknown configurations sort after all known ones and then alphabetically. For example,
     * "kapt" comes after "testRuntimeOnly".
     */
    private fun orderOf(name: String): Int = configurationOrder.indexOf(name).let { if (it < 0) Int.MAX_VALUE else it }

    /** Orders dependency configurations by their display order, then by name. */
    private val groupComparator: Comparator<String> =
      Comparator
        .comparingInt(
          ::orderOf,
        ).thenComparing { a, b -> a.compareTo(b) }

    /** The names of a project's conventional build scripts, in lookup order. */
    private val SCRIPT_NAMES = listOf("build.gradle.kts", "build.gradle")

    /** Task nodes with run configurations for one project, grouped by task group. */
    private fun groups(
      project: PanelProject,
      tasks: Map<String, List<GradleTask>>,
      label: String,
      commandName: String,
      path: String,
    ): List<BuildPanelNodeResponse> {
      // The root is displayed under the project's name rather than an empty path segment.
      val name = if (path == ":") project.name else path.substringAfterLast(':')
      return tasks[path].orEmpty().groupBy(GradleTask::group).toSortedMap(RunConfigHelper.ORDER).map { (group, items) ->
        BuildPanelNodeResponse(
          "tasks/$path/$group",
          group,
          "group",
          group = label,
          children =
            items.sortedBy(GradleTask::name).map { task ->
              val taskPath = GradleProject.joinPath(path, task.name)
              // For a root task the id is ":" plus the task name. The command runs the resolved
              // wrapper or gradle with the task path and --no-daemon, from the project directory.
              BuildPanelNodeResponse(
                id = "task:${if (path == ":") ":${task.name}" else taskPath}",
                name = task.name,
                kind = "task",
                description = task.description,
                runConfiguration =
                  RunConfigHelper.createRunConfiguration(
                    "$name: ${task.name}",
                    project.dir,
                    listOf(commandName, taskPath, "--no-daemon"),
                    "gradle",
                  ),
                file = task.file,
                line = task.line,
                group = label,
              )
            },
        )
      }
    }

    /**
     * A configuration counts as Gradle when its first argument is "gradle" or when any argument is
     * "gradlew".
     */
    private fun hasGradleMarker(names: List<String>): Boolean = names.firstOrNull() == "gradle" || "gradlew" in names
  }
}
