/*
 * Builds up to three panel sections from a parsed `build.sbt`: tasks, dependencies, and run
 * configurations whose command starts sbt. The core tasks always come first. A build with exactly
 * one project adds its remaining tasks and its dependencies at top level. Any other project count
 * puts each project's tasks and dependencies in a group of its own. Every task node runs `sbt`
 * with the task name and points at `build.sbt`.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.scala.SbtBuild

/**
 * Panel nodes for sbt builds, made from the parsed `build.sbt` rather than from the
 * output of an `sbt` run. Unless the build has a single project, each project is a
 * group under "Tasks".
 */
class SbtNodeProvider(
  private val toolLocator: PathFinder = EnvPathLocator(),
) : SyncBuilder {
  override val kinds = setOf("sbt")

  /**
   * One factory, bound to the path finder and to sbt as the tool, builds every task, group and
   * dependency node below.
   */
  private val taskFactory =
    PanelNodeFactory(
      finder = toolLocator,
      toolName = "sbt",
      requirement = "sbt",
      shellName = "sbt",
      installHint = "brew install sbt",
    )

  /** The sbt build files of the project, as paths under its directory. */
  override fun getManifestFiles(
    project: PanelProject,
    reader: ProjectFiles,
  ): List<String> =
    listOf("build.sbt", "project/build.properties", "project/plugins.sbt")
      .map { ProjectFiles.join(project.dir, it) }

  override fun buildNodes(
    project: PanelProject,
    reader: ProjectFiles,
    runConfigurations: List<RunConfigurationResponse>,
  ): List<BuildPanelNodeResponse> {
    val buildSbt = ProjectFiles.join(project.dir, "build.sbt")
    val text = reader.readText(buildSbt) ?: return emptyList()
    val build = SbtBuild.parse(text) ?: return emptyList()
    // Zero projects also count as multi, so such a build gets only the core tasks, with no groups
    // and no dependencies.
    val multi = build.projects.size != 1

    // Id and label are both the task name, and the command is `sbt <name>`.
    fun task(
      name: String,
      what: String,
    ) = taskFactory.taskNode(project, name, name, what, listOf("sbt", name), buildSbt)

    val tasks =
      buildList {
        coreTasks.forEach { (n, d) -> add(task(n, d)) }
        // A single project gets no group; those of its own tasks that the core
        // tasks don't already cover sit at top level.
        if (!multi) {
          // Of the project tasks, this keeps `run`, `package` and `console`, the ones not named
          // among the core tasks, each with its project description.
          projectTasks
            .map { it.first }
            .filterNot { it in coreTasks.map { t -> t.first } }
            .forEach { n -> add(task(n, projectTasks.first { it.first == n }.second)) }
        }
        if (multi) {
          // Each group is `sbt:<id>`, described by the project's directory or by `root` when that
          // is empty. It holds all five project tasks scoped to that project, so `test` in project
          // `core` runs `sbt core/test`.
          build.projects.forEach { p ->
            add(
              taskFactory.groupNode(
                "sbt:${p.id}",
                p.id,
                p.dir.ifEmpty { "root" },
                buildSbt,
                line = p.line,
                children =
                  projectTasks.map {
                    val full = "${p.id}/${it.first}"
                    taskFactory.taskNode(
                      project,
                      full,
                      full,
                      it.second,
                      listOf("sbt", full),
                      buildSbt,
                      line = p.line,
                    )
                  },
              ),
            )
          }
        }
      }

    val dependencies =
      buildList {
        build.projects.forEach { p ->
          val deps =
            taskFactory.dependencyNodes(
              project = p.id,
              file = buildSbt,
              coordinateDependencies = p.dependsOn,
              detailedDependencies = p.libraries,
              line = p.line,
            )
          // Projects without dependencies add nothing, so no empty group appears.
          if (deps.isEmpty()) {
            return@forEach
          } else if (!multi) {
            // A single project's dependencies sit at top level, without a group.
            addAll(deps)
          } else {
            // In a multi-project build, the group's description is the number of its dependency
            // nodes.
            add(
              taskFactory.groupNode(
                "dependencies:${p.id}",
                p.id,
                deps.size.toString(),
                buildSbt,
                line = p.line,
                children = deps,
              ),
            )
          }
        }
      }

    // Sections the helpers return as null are dropped from the list.
    return listOfNotNull(
      RunConfigHelper.createSection("tasks", "Tasks", tasks),
      RunConfigHelper.createSection(
        "dependencies",
        "Dependencies",
        dependencies,
      ),
      // Run configurations whose command launches sbt.
      RunConfigHelper.createRunnersSection(project.dir, runConfigurations) { command ->
        command.firstOrNull()?.substringAfterLast('/') == "sbt"
      },
    )
  }

  companion object {
    /**
     * Tasks shown for the build as a whole, run without a project prefix.
     */
    private val coreTasks =
      listOf(
        "compile" to "Compiles every project's main code",
        "test" to "Compiles and runs every project's tests",
        "clean" to "Deletes what the build made (target/)",
        "reload" to "Reads the build again after build.sbt changed",
        "update" to "Resolves and downloads the libraries",
      )

    private val projectTasks =
      listOf(
        "compile" to "Compiles its main code",
        "test" to "Compiles and runs its tests",
        "run" to "Compiles, then runs its main class",
        "package" to "Builds its jar",
        "console" to "A Scala REPL with its classes",
      )
  }
}
