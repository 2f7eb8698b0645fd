/*
 * Assembles xmake's build panel as up to three sections: fixed tasks, the targets read from the
 * manifest, and existing run configurations that start with xmake. The xmake lookup happens once
 * per buildNodes call. Its one message, or null, disables every task and target node together. The
 * manifest files the panel depends on come from XmakeManifest.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject

/**
 * Build panel for xmake. It shows the tasks xmake always has, then the targets
 * its manifest declares, then the run configurations that launch `xmake`.
 */
class XmakePanelProvider(
    private val toolFinder: PathFinder = EnvPathLocator(),
) : SyncBuilder {
    override val kinds = setOf("xmake")

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        executables: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // A null result keeps the nodes enabled; otherwise this message becomes the disabledReason
        // of every task and target.
        val unavailable = if (toolFinder.find("xmake") == null)
            "Needs xmake, which is not on this machine. Install it with brew install xmake." else null

        val tasks = listOf(
            task(project, unavailable, "configure", "Configure", "Debug mode: xmake f -m debug", listOf("f", "-m", "debug")),
            task(project, unavailable, "build", "Build all", "xmake build", listOf("build")),
            task(project, unavailable, "test", "Test", "Runs the tests the targets declare: xmake test", listOf("test")),
            task(
                project, unavailable, "compile-commands", "Generate compile commands",
                "Writes compile_commands.json for clangd", listOf("project", "-k", "compile_commands"),
            ),
        )

        // Example: a target of kind "binary" gets "binary · as declared, before xmake configures";
        // a null kind is dropped by listOfNotNull, leaving only the note.
        val targets = XmakeManifest.readTargets(project.manifest, files).map { target ->
            val detail = listOfNotNull(target.kind, "as declared, before xmake configures")
                .joinToString(" · ")
            // Each target builds on its own; a target that can be run also gets a "run" action.
            BuildPanelNodeResponse(
                id = "xmake:target:${target.name}",
                kind = "target",
                name = target.name,
                description = detail,
                runConfiguration = RunConfigHelper.createRunConfiguration(
                    name = "${project.name}: Build ${target.name}".take(120),
                    cwd = project.dir,
                    command = listOf("xmake", "build", target.name),
                    kind = "xmake",
                ),
                file = target.file,
                line = target.line,
                disabledReason = unavailable,
                actions = TargetRunMapper.toRunRequest(target, project.dir)
                    ?.let { mapOf("run" to it) } ?: emptyMap(),
            )
        }

        // Any section that comes back null is left out; the rest stay in the order tasks, targets,
        // runners.
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection("targets", "Targets", targets),
            RunConfigHelper.createRunnersSection(project.dir, executables) { command -> command.firstOrNull() == "xmake" },
        )
    }

    /**
     * Builds a task node with id "xmake:<id>" and the command xmake plus args; unlike targets, it
     * has no file, line or actions.
     */
    private fun task(
        project: PanelProject,
        unavailable: String?,
        id: String,
        label: String,
        detail: String,
        args: List<String>,
    ) = BuildPanelNodeResponse(
        id = "xmake:$id",
        kind = "task",
        name = label,
        description = detail,
        runConfiguration = RunConfigHelper.createRunConfiguration(
            name = "${project.name}: $label".take(120),
            cwd = project.dir,
            command = listOf("xmake") + args,
            kind = "xmake",
        ),
        disabledReason = unavailable,
    )

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> =
        XmakeManifest.readManifestFiles(project.manifest, files)

    private companion object
}
