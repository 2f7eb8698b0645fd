/*
 * Builds the Autotools part of the build panel and lists the files to watch for it. buildNodes
 * first checks two things: whether a configure script exists and whether the project is
 * configured. It then creates the task nodes, one node per program, and a runners section, and
 * disables each node that cannot run yet by giving it a reason. Every node's run configuration
 * comes from RunConfigHelper through taskNode, makeRequest or direct calls, and taskTitle names
 * each one.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject

/**
 * Build tree of an Autotools project: the lifecycle tasks (bootstrap,
 * configure, build, check, distcheck and compile-command capture), the
 * discovered programs and the build-related runners.
 *
 * Configure runs in `<project>/build/`, out of the source tree.
 */
class AutotoolsBuildProvider(
    private val toolLocator: PathFinder = EnvPathLocator(),
) : SyncBuilder {

    /**
     * The one project kind this builder answers for; the same string tags every run configuration
     * it creates below.
     */
    override val kinds: Set<String> = setOf("autotools")

    // -- manifests --

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        val autotools = AutotoolsProject(project.dir)
        // Lists the project manifest, then config.status in the build folder, then each default
        // manifest name joined onto the project dir, then the Autotools files the project reports;
        // duplicates are not removed.
        return listOf(project.manifest, "${autotools.buildDirPath()}/config.status") +
            AutotoolsProject.Defaults.manifestNames().map { ProjectFiles.join(project.dir, it) } +
            autotools.autotoolsFiles(files)
    }

    // -- tree --

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val autotools = AutotoolsProject(project.dir)
        val sourcesReady = autotools.hasConfigureScript(files)
        // Both parts are required: a build/Makefile without configure.ac still counts as not
        // configured.
        val configured = isConfigured(autotools, files)
        // Tasks and programs that run make need `<build>/Makefile`.
        val configureFirst = "Configure the project first: there is no Makefile in its build folder yet."

        // Insertion order here is the order the tasks appear in the section.
        val tasks = buildList {
            // Bootstrap is offered only when the project has a bootstrap command.
            autogen(project, autotools, files)?.let { add(it) }
            // Configure is gated only on a configure script existing, not on being configured, so
            // it stays runnable to reconfigure.
            add(taskNode(
                project, "configure", "Configure", "Run configure in build/, out of the source tree",
                RunConfigurationRequest(
                    name = taskTitle(project, "Configure"),
                    launch = CommandFormatter.format(autotools.configureCommands(files)),
                    cwd = ProjectFiles.workingDir(project.dir),
                    kind = "autotools",
                ),
                disabledReason = if (sourcesReady) null
                else "Bootstrap the project first: it has no configure script yet.",
            ))
            add(taskNode(
                project, "build", "Build", "make -C build",
                autotools.makeRequest(project, autotools.buildCommands(), "Build"),
                disabledReason = configureFirst.takeUnless { configured },
            ))
            // Same make invocation as Build with the extra target "check" appended.
            add(taskNode(
                project, "check", "Check", "make check: the project's test suite",
                autotools.makeRequest(project, autotools.buildCommands() + "check", "Check"),
                disabledReason = configureFirst.takeUnless { configured },
            ))
            add(taskNode(
                project, "distcheck", "Distcheck", "Build, test and package a release archive",
                autotools.makeRequest(project, autotools.buildCommands() + "distcheck", "Distcheck"),
                disabledReason = configureFirst.takeUnless { configured },
            ))

            // Bear records the compiler invocations of a full `make -B` rebuild.
            val bear = toolLocator.find("bear")
            // When Bear is found its full path is used, otherwise the bare name "bear"; the
            // missing-Bear reason wins over the not-configured reason. The command is `bear --
            // make <build args> -B`.
            add(taskNode(
                project, "compile-commands", "Capture compile commands",
                description = "Rebuild with Bear for clangd",
                request = RunConfigHelper.createRunConfiguration(
                    taskTitle(project, "Capture compile commands"),
                    project.dir,
                    listOf(bear?.toString() ?: "bear", "--", "make") + autotools.buildCommands() + "-B",
                    "autotools",
                ),
                disabledReason = if (bear == null) "Install Bear in Settings → Languages → C and C++ to capture compile commands."
                else configureFirst.takeUnless { configured },
            ))
        }

        // Each program is built from its own directory under build/. For "build/src/tools/foo" this
        // runs `make -C build/src/tools foo`.
        val targets = autotools.programs(files).map { program ->
            val dir = ProjectFiles.parentDir(program.path)

            // The id embeds the program path, so two programs with the same name in different
            // directories stay distinct. Programs of kind "check" get a test description, and
            // every other kind is shown as "<kind> program".
            BuildPanelNodeResponse(
                id = "autotools:program:${program.path}",
                name = program.name,
                kind = "target",
                description = if (program.kind == "check") "test program · make check"
                else "${program.kind} program",
                runConfiguration = RunConfigHelper.createRunConfiguration(
                    taskTitle(project, "Build ${program.name}"),
                    project.dir,
                    listOf("make", "-C", dir, program.path.removePrefix("$dir/")),
                    "autotools",
                ),
                file = program.file,
                line = program.line,
                disabledReason = configureFirst.takeUnless { configured },
                actions = mapOf("run" to ProgramRunSpec.of(program, project.dir)),
            )
        }

        // listOfNotNull drops any section the helper returns as null, so the result may hold fewer
        // than three sections.
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection("targets", "Programs", targets),
            RunConfigHelper.createRunnersSection(project.dir, runConfigs) { isBuildCommand(it) },
        )
    }

    /**
     * Whether the project is already configured: `configure.ac` exists and the
     * build folder holds a Makefile.
     */
    private fun isConfigured(autotools: AutotoolsProject, files: ProjectFiles): Boolean =
        autotools.hasConfigureAc(files) &&
            files.exists("${autotools.buildDirPath()}/Makefile")

    /**
     * Returns null when the project has no bootstrap script, which leaves the bootstrap node out
     * entirely.
     */
    private fun autogen(project: PanelProject, autotools: AutotoolsProject, files: ProjectFiles): BuildPanelNodeResponse? {
        val command = autotools.bootstrapScript(files)
        return command?.let {
            // The description shows the script's argv joined with spaces, for example "autoreconf
            // -i" for a two-element list.
            taskNode(
                project, "bootstrap", "Bootstrap",
                description = "Make configure from configure.ac: ${it.joinToString(" ")}",
                request = RunConfigHelper.createRunConfiguration(
                    taskTitle(project, "Bootstrap"),
                    project.dir,
                    it,
                    "autotools",
                ),
            )
        }
    }

    /**
     * Shared node shape for tasks: ids are prefixed with "autotools:", and a null disabledReason
     * means the node is enabled.
     */
    private fun taskNode(
        project: PanelProject,
        id: String,
        title: String,
        description: String,
        request: RunConfigurationRequest,
        disabledReason: String? = null,
    ): BuildPanelNodeResponse = BuildPanelNodeResponse(
        id = "autotools:$id",
        name = title,
        kind = "task",
        description = description,
        runConfiguration = request,
        disabledReason = disabledReason,
    )

    /**
     * Runs make with the given arguments from the project directory; Build, Check and Distcheck
     * differ only in what they append.
     */
    private fun AutotoolsProject.makeRequest(project: PanelProject, targets: List<String>, taskName: String) =
        RunConfigHelper.createRunConfiguration(
            taskTitle(project, taskName),
            project.dir,
            listOf("make") + targets,
            "autotools",
        )

    /**
     * Capped at 120 characters, so with a long project name the task name part is cut off first.
     */
    private fun taskTitle(project: PanelProject, taskName: String) = "${project.name}: $taskName".take(120)

    private companion object {
        /** Tools whose runners count as build commands. */
        val BUILD_TOOL_NAMES = setOf("make", "gmake", "bear", "autoreconf", "autogen.sh", "bootstrap", "bootstrap.sh", "configure")
        // Only the first argv element is compared, exactly: "/usr/bin/make" does not match, and an
        // empty command gives null and so false.
        fun isBuildCommand(command: List<String>) = command.firstOrNull() in BUILD_TOOL_NAMES
    }
}
