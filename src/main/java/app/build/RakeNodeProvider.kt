/*
 * Turns the text printed by `rake -AT` into task records and hands them to the Ruby provider to
 * build a single tasks node. A task gets a line and a file when a node of the same name sits under
 * `tasks`, then `group:rake`, in that provider's file-based nodes. Sync yields no nodes unless
 * there is at least one task and the Gemfile can be read and parsed. The run configuration
 * launches the same `bundle exec rake -AT` command.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.projectmodel.ruby.RakeTask
import kotlin.text.Regex

/**
 * Panel nodes for the Rake tasks of a Bundler project, built from the output of
 * `bundle exec rake -AT`. Lines and files of the tasks come from the `group:rake`
 * nodes that [RubyPanelProvider] builds.
 */
class RakeNodeProvider(
  private val fileDiscovery: RubyPanelProvider = RubyPanelProvider(),
  private val toolLocator: PathFinder = EnvPathLocator(),
) : ProjectSyncSource {
  override val kinds = setOf("bundler")

  override fun buildSyncNodes(
    project: PanelProject,
    reader: ProjectFiles,
    syncOutput: String,
  ): List<BuildPanelNodeResponse> {
    val rakeTasks = RakeParser.parseRakeTasks(syncOutput)
    if (rakeTasks.isEmpty()) return emptyList()
    val gemfileText = reader.readText(ProjectFiles.join(project.dir, "Gemfile")) ?: return emptyList()
    val gemfile = Gemfile.parse(gemfileText) ?: return emptyList()
    // No run configurations are passed, since only the `group:rake` nodes are read from this
    // result.
    val fileNodes = fileDiscovery.buildNodes(project, reader, emptyList())
    // If several nodes share a name, the last one wins; a missing group gives an empty map.
    val directLines =
      fileNodes
        .find { it.id == "tasks" }
        ?.children
        ?.find { it.id == "group:rake" }
        ?.children
        ?.associateBy { it.name }
        .orEmpty()
    val withLines =
      rakeTasks.map { task ->
        directLines[task.name]?.let { n -> task.copy(line = n.line, file = n.file) } ?: task
      }
    val tasksNode =
      fileDiscovery.buildTasksNode(
        project,
        reader,
        gemfile,
        withLines,
        "sync",
      )
    return listOfNotNull(tasksNode)
  }

  override fun createRunConfiguration(
    project: PanelProject,
    reader: ProjectFiles,
  ): RunConfigurationRequest {
    val name = "${project.name}: Rake tasks".take(120)
    // Without a located path, the bare name is used as the executable.
    val executable = toolLocator.find("bundle")?.toString() ?: "bundle"
    return RunConfigurationRequest(
      name = name,
      launch = RunLaunch(executable = executable, args = listOf("exec", "rake", "-AT")),
      cwd = ProjectFiles.workingDir(project.dir),
      kind = "ruby",
    )
  }

  override fun getSyncInputFiles(
    project: PanelProject,
    reader: ProjectFiles,
  ): List<String> = fileDiscovery.getManifestFiles(project, reader)

  companion object RakeParser {
    // For a line such as `rake db:seed[n]  # Loads data` the name group is `db:seed[n]` and the
    // description is `Loads data`; a name stops at whitespace or `!`.
    private val rakeLinePattern = Regex("""^rake ([^\s!]+)(?:\s+#\s*(.*))?$""")

    // Arguments in brackets are cut from the name, so `db:seed[n]` becomes `db:seed`; a missing
    // description becomes null, and only the first of several tasks with the same name is kept.
    fun parseRakeTasks(output: String): List<RakeTask> =
      output
        .lineSequence()
        .mapNotNull { line -> rakeLinePattern.matchEntire(line.trimEnd()) }
        .map { match ->
          RakeTask(
            name = match.groupValues[1].substringBefore('['),
            description = match.groupValues[2].ifEmpty { null },
            line = null,
          )
        }.distinctBy { it.name }
        .toList()
  }
}
