/*
 * Builds the Mill build panel from the parsed build manifest. An unreadable or unparseable
 * manifest yields no nodes at all. Otherwise it produces up to three sections: Tasks (build-wide
 * tasks plus one group of tasks per module), Dependencies (one group per module that has any), and
 * a runners section holding the run configurations whose command starts with `mill`. Every command
 * starts with `./mill` when the project has its own launcher, and with `mill` from the PATH
 * otherwise.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.scala.MillBuild
import com.altatix.projectmodel.scala.MillModule

/**
 * Build panel for Mill: the build's tasks, a node per module with its tasks,
 * and the dependencies of every module.
 */
internal class MillPanelProvider(
    private val tools: PathFinder = EnvPathLocator(),
) : SyncBuilder {
    override val kinds = setOf("mill")
    private val panelFactory = PanelNodeFactory(tools, "mill", "Mill", "mill", "brew install mill")

    /**
     * Besides the build manifest, the `.mill-version` file in the project directory is listed,
     * whether or not it exists.
     */
    override fun getManifestFiles(project: PanelProject, projectFiles: ProjectFiles) =
        listOf(project.manifest, ProjectFiles.join(project.dir, ".mill-version"))

    override fun buildNodes(
        project: PanelProject,
        projectFiles: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>
    ): List<BuildPanelNodeResponse> {
        // Both a null read and a null parse end in the `orEmpty()` below, so the panel is then
        // empty rather than partial.
        return projectFiles.readText(project.manifest)?.let { MillBuild.parse(it) }?.let { build ->
            val mill = if (MillProject.findLauncher(project.dir, projectFiles) != null) "./mill" else "mill"

            // A build-wide task uses its own name as both id and label, so `__.compile` runs as
            // `[mill, __.compile]`.
            val projectTasks = taskDefinitions.map { (task, description) ->
                panelFactory.taskNode(project, task, task, description, listOf(mill, task), project.manifest)
            }

            val moduleNodes = build.modules.map { module ->
                val tasks = if (module.test) listOf("" to "Compiles and runs its tests") else moduleTaskDefinitions
                val moduleId = "mill:${module.path}"
                // Only test-module groups carry a kind. For other modules it is null.
                val kind = if (module.test) "tests" else null
                panelFactory.groupNode(
                    moduleId, module.path, kind, project.manifest, module.line,
                    tasks.map { (task, description) ->
                        val qualified = if (task.isEmpty()) module.path else "${module.path}.$task"
                        panelFactory.taskNode(
                            project, qualified, qualified, description,
                            listOf(mill, qualified), project.manifest, module.line
                        )
                    }
                )
            }

            // Modules with no dependency nodes are dropped. A group's third argument is the
            // dependency count as text, for example "3".
            val moduleDependencies = build.modules.mapNotNull { module: MillModule ->
                val deps = panelFactory.dependencyNodes(module.path, project.manifest, module.moduleDeps, module.libraries, module.line)
                if (deps.isEmpty()) null else panelFactory.groupNode(
                    "dependencies:${module.path}", module.path, "${deps.size}", project.manifest,
                    module.line, deps
                )
            }

            // Null sections are left out of the result.
            listOfNotNull(
                RunConfigHelper.createSection("tasks", "Tasks", projectTasks + moduleNodes),
                RunConfigHelper.createSection("dependencies", "Dependencies", moduleDependencies),
                RunConfigHelper.createRunnersSection(project.dir, runConfigs) {
                    // Only the last path segment of the first word is compared, so `mill`,
                    // `./mill` and `/usr/bin/mill` all match. An empty command gives null and does
                    // not match.
                    it.firstOrNull()?.substringAfterLast('/') == "mill"
                }
            )
        }.orEmpty()
    }

    companion object {
        /** Tasks common to the whole build, shown once. */
        private val taskDefinitions = listOf(
            "__.compile" to "Compiles every module",
            "__.test" to "Compiles and runs every test module",
            "clean" to "Deletes what the build made (out/)",
        )

        /** Tasks offered for every module that is not a test module. */
        private val moduleTaskDefinitions = listOf(
            "compile" to "Compiles its code",
            "run" to "Compiles, then runs its main class",
            "assembly" to "Builds one jar with its libraries",
        )
    }
}
