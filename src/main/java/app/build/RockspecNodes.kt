/*
 * Reads the project's rockspec and builds four panel sections from it: fixed LuaRocks tasks, one
 * command per declared program, the declared dependencies and matching runners. Nodes are made
 * through a shared PanelNodeFactory for the luarocks tool. A .busted file in the project directory
 * changes how the test task runs, which is why it is also listed as a manifest file.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.lua.Rockspec

/** Builds rockspec tree nodes (tasks, commands, dependencies and runners). */
class RockspecNodes(
  private val tools: PathFinder = EnvPathLocator()
): SyncBuilder {
  override val kinds = SUPPORTED_KINDS

  private val luarocks = PanelNodeFactory(tools, "luarocks", "LuaRocks", "lua", "brew install luarocks")

  override fun buildNodes(project: PanelProject, files: ProjectFiles, runConfigs: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
    val manifest = project.manifest
    // An unreadable or unparsable rockspec yields no sections at all.
    val text = files.readText(manifest) ?: return emptyList()
    val rock = Rockspec.parse(text) ?: return emptyList()
    val manifestName = manifest.substringAfterLast('/')
    val hasBusted = files.exists(ProjectFiles.join(project.dir, ".busted"))

    // The test task uses busted when .busted exists, otherwise "luarocks test" only if the
    // rockspec declares a test type, and is left out when neither applies.
    val tasks = listOfNotNull(
      luarocks.taskNode(project, "make", "make", "Builds it and installs it into the rocks tree", listOf("luarocks", "make", manifestName), manifest),
      luarocks.taskNode(project, "deps", "install deps", "Installs the rocks it needs", listOf("luarocks", "install", "--deps-only", manifestName), manifest),
      if (hasBusted) luarocks.taskNode(project, "test", "test", "Runs its specs with busted", listOf("busted"), ProjectFiles.join(project.dir, ".busted"))
      else rock.testType?.let { t -> luarocks.taskNode(project, "test", "test", "Runs its tests ($t)", listOf("luarocks", "test", manifestName), manifest) },
      luarocks.taskNode(project, "lint", "lint", "Checks the rockspec", listOf("luarocks", "lint", manifestName), manifest)
    )

    // LUA_PATH is added to each command's environment only when a path can be derived from the
    // rockspec.
    val lPath = LuaPathBuilder.luaPath(rock)?.let { mapOf("LUA_PATH" to it) } ?: emptyMap()
    // Each program pair runs as "lua <script>", anchored to the script's file in the project
    // directory.
    val commands = rock.programs.map { (name, script) ->
      luarocks.commandNode(project, name, script, listOf("lua", script),
        ProjectFiles.join(project.dir, script), extraEnv = lPath)
    }

    val dependencies = rock.dependencies.map { dep ->
      luarocks.dependencyNode(project.name, manifest, dep.name, dep.constraint, if (dep.test) "test" else null, dep.line)
    }

    return listOf(
      RunConfigHelper.createSection("tasks", "Tasks", tasks),
      RunConfigHelper.createSection("commands", "Commands", commands),
      RunConfigHelper.createSection("dependencies", "Dependencies", dependencies),
      RunConfigHelper.createRunnersSection(project.dir, runConfigs) { isLuaProgram(it) }
    ).filterNotNull()
  }

  /**
   * The .busted path is listed whether or not the file exists.
   */
  override fun getManifestFiles(project: PanelProject, files: ProjectFiles) =
    listOf(project.manifest, ProjectFiles.join(project.dir, ".busted"))

  private companion object {
    val SUPPORTED_KINDS = setOf("luarocks")
    val LUA_PROGRAMS = setOf("lua", "luajit", "luarocks", "busted", "love")
    // The directory part is stripped first, so "/usr/local/bin/luajit" matches as "luajit".
    fun isLuaProgram(command: List<String>) =
      command.firstOrNull()?.substringAfterLast('/') in LUA_PROGRAMS
  }
}
