/*
 * Builds the Ninja build panel. `buildNodes` offers only the three fixed project tasks plus the
 * runners whose command starts with `ninja`. `targetNodes` adds, for one parsed `build.ninja`, its
 * task targets and up to 1000 other targets, all grouped under the given parent. A target node
 * builds the target by default and carries actions to capture compile commands and, when possible,
 * to run its output. Every command uses the located ninja binary, or a bare `ninja` when none is
 * found.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.nativebuild.NinjaTarget

/**
 * Build panel: what `build.ninja` builds — the files Ninja can produce,
 * plus the standard Ninja tasks (build / clean / compile-commands).
 */
internal class NinjaPanelProvider(
    private val toolLocator: PathFinder = EnvPathLocator(),
) : SyncBuilder {

    override val kinds = setOf("ninja")

    override fun buildNodes(
        project: PanelProject,
        projectFiles: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>
    ): List<BuildPanelNodeResponse> = listOfNotNull(
        RunConfigHelper.createSection("tasks", "Tasks", taskNodes(project)),
        RunConfigHelper.createRunnersSection(project.dir, runConfigs, ::isNinjaTask)
    )

    /** The Ninja tasks that apply to every project, whatever its targets. */
    fun taskNodes(project: PanelProject): List<BuildPanelNodeResponse> {
        // When no binary is found this falls back to a bare `ninja`, so commands can still be
        // formed. The tasks are then disabled through `unavailable`.
        val ninja = ninjaPath()
        // This is null whenever ninja is found, and a null `disabledReason` leaves the task
        // enabled.
        val unavailable = "Install Ninja in Settings → Languages → C and C++ to build this project."
            .takeIf { toolLocator.find("ninja") == null }

        fun task(id: String, label: String, description: String, request: RunConfigurationRequest) =
            BuildPanelNodeResponse(
                id = id,
                name = label,
                kind = "task",
                description = description,
                runConfiguration = request,
                disabledReason = unavailable
            )

        // Configuration names are cut to 120 characters here, as everywhere in this class.
        return listOf(
            task(
                "ninja:build", "Build", "The default targets of build.ninja",
                RunConfigHelper.createRunConfiguration(
                    (project.name + ": ninja").take(120), project.dir, listOf(ninja), "ninja"
                )
            ),
            task(
                "ninja:compile-commands", "Capture compile commands",
                "Write compile_commands.json for clangd from every rule",
                compileCommandsRequest(project, target = null)
            ),
            task(
                "ninja:clean", "Clean", "Remove what the build made",
                RunConfigHelper.createRunConfiguration(
                    (project.name + ": ninja -t clean").take(120), project.dir,
                    listOf(ninja, "-t", "clean"), "ninja"
                )
            )
        )
    }

    /**
     * The project tasks plus what one `build.ninja` declares: its task targets,
     * and at most 1000 of its other targets.
     */
    fun targetNodes(
        project: PanelProject,
        projectFiles: ProjectFiles,
        targets: List<NinjaTarget>,
        parent: String
    ): List<BuildPanelNodeResponse> {
        val ninja = ninjaPath()

        fun run(target: NinjaTarget) = RunConfigHelper.createRunConfiguration(
            "${project.name}: ninja ${target.name}".take(120), project.dir, listOf(ninja, target.name), "ninja"
        )

        /** Runs the file a target produces, or null when there is nothing to run. */
        fun runnable(target: NinjaTarget): RunConfigurationRequest? {
            // Phony, library and intermediate targets, and absolute paths, have nothing to run.
            // They still get the build action.
            if (target.phony) return null
            if (target.library || target.intermediate || target.name.startsWith("/")) return null
            val produced = ProjectFiles.join(project.dir, target.name)
            // A linked target gets a run action even before it is built. Any other target needs
            // its output to already exist under the project directory.
            if (!target.linked && !projectFiles.exists(produced)) return null
            // Target `out/bin/app` gets the label `app` and runs as `./out/bin/app` from the
            // project directory.
            return RunConfigHelper.createRunConfiguration(
                target.name.substringAfterLast('/').take(120), project.dir,
                listOf("./${target.name}"), "ninja"
            )
        }

        // Task targets are left out here because they already appear in the Tasks section.
        val interesting = targets.filter { !it.intermediate && !it.task }
        val shown = interesting.take(1000)
        // For example, 1500 interesting targets show 1000 and set the subtitle to "500 more not
        // shown…". With nothing hidden the subtitle is null.
        val hidden = interesting.size - shown.size

        return listOfNotNull(
            RunConfigHelper.createSection(
                id = "tasks",
                name = "Tasks",
                nodes = taskNodes(project).map { it.copy(group = parent) } +
                    targets.filter { it.task }.map { target ->
                        BuildPanelNodeResponse(
                            "ninja:task:${target.name}", target.name, "task",
                            "ninja ${target.name}", run(target),
                            group = parent
                        )
                    },
                group = parent
            ),
            RunConfigHelper.createSection(
                id = "targets",
                name = "Targets",
                nodes = shown.map { target ->
                    val actions = buildMap {
                        // Insertion order puts `run`, when present, before `compile-commands`.
                        runnable(target)?.let { put("run", it) }
                        put("compile-commands", compileCommandsRequest(project, target))
                    }
                    // The target's rule is shown as its description. Activating the node builds
                    // the target with `ninja <name>`.
                    BuildPanelNodeResponse(
                        "ninja:target:${target.name}", target.name, "target",
                        target.rule, run(target),
                        group = parent, actions = actions
                    )
                },
                subtitle = "$hidden more not shown; build them with ninja <target>".takeIf { hidden > 0 },
                group = parent
            )
        )
    }

    /**
     * The compilation database for clangd: the whole project, or one target.
     * When Ninja lists the `compdb-targets` tool, only that target's commands are written.
     */
    private fun compileCommandsRequest(project: PanelProject, target: NinjaTarget?): RunConfigurationRequest {
        // The binary path is quoted because it is spliced into a shell command line.
        val ninja = CommandFormatter.quote(ninjaPath())
        val full = "$ninja ${NinjaProject.compdbArguments().joinToString(" ")} > .compile_commands.json.part"
        // For a target, the shell checks whether `ninja -t list` mentions `compdb-targets`. If
        // not, it falls back to the full database, so the file is still written.
        val command = if (target == null) full
        else "if $ninja -t list | grep -q compdb-targets; then " +
                "$ninja -t compdb-targets ${CommandFormatter.quote(target.name)} > .compile_commands.json.part; " +
                "else $full; fi"
        // For example "demo: compile commands for app", or "demo: compile commands" when no target
        // is given.
        val label = "${project.name}: compile commands${target?.let { " for ${it.name}" }.orEmpty()}".take(120)
        return RunConfigurationRequest(
            name = label,
            // written to a .part file first, then moved into place
            launch = CommandFormatter.chain(
                command, "mv .compile_commands.json.part compile_commands.json"
            ),
            cwd = ProjectFiles.workingDir(project.dir),
            kind = "ninja"
        )
    }

    private fun ninjaPath(): String = toolLocator.find("ninja")?.toString() ?: "ninja"

    /**
     * Only an exact first word `ninja` matches. A path such as `/usr/bin/ninja` does not.
     */
    private fun isNinjaTask(command: List<String>) =
        command.firstOrNull() == "ninja"
}
