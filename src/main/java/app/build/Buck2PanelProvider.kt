/*
 * Turns a Buck2 workspace into Build-panel nodes and the list of files that define it. buildNodes
 * reads the workspace once through Buck2Project and lays out the sections in order: a Tasks
 * section, package-grouped Targets and Tests sections, then saved buck2 run configurations.
 * getInstallHint runs a single PATH lookup, and its result becomes the disabledReason of every
 * task and target node. The graph, command-name and sync-label overrides pass straight to
 * SyncBuilder's implementations.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.nativebuild.Buck2Target

/** Assembles Build-panel nodes for Buck2 workspaces. */
class Buck2PanelProvider(private val toolLocator: PathFinder = EnvPathLocator()) : SyncBuilder {
    override val kinds: Set<String> = setOf("buck2")

    /**
     * This and the next three overrides forward their arguments unchanged to SyncBuilder's own
     * implementations.
     */
    override fun getCommandName(project: PanelProject, files: ProjectFiles): String? =
        super<SyncBuilder>.getCommandName(project, files)

    override fun getSyncLabel(project: PanelProject, files: ProjectFiles): String? =
        super<SyncBuilder>.getSyncLabel(project, files)

    override fun buildGraph(
        project: PanelProject,
        files: ProjectFiles,
        group: String,
    ): DependencyGraph? = super<SyncBuilder>.buildGraph(project, files, group)

    override fun buildNodesFromGraph(
        project: PanelProject,
        files: ProjectFiles,
        group: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> = super<SyncBuilder>.buildNodesFromGraph(project, files, group, graph)

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // A fresh Buck2Project is built from the project directory on each call, and the config it
        // reads is passed to fileTargets.
        val workspace = Buck2Project(project.dir)
        val config = workspace.config(files)
        // The hint is computed once so that every task and target node below carries the same
        // disabledReason.
        val hint = getInstallHint()
        val labels = workspace.buildArguments(files)
        // The Tasks section comes first and is dropped if null; the Targets and Tests sections
        // built from file targets follow under the group "files".
        val sections =
            listOfNotNull(buildTaskNode(project, labels, hint, files)) +
                buildTargetNodes(project, workspace.fileTargets(files, config), "files", hint)
        // Saved run configurations, filtered to those whose command starts with buck2.
        val scripts = RunConfigHelper.createRunnersSection(project.dir, runners, ::isBuck2Command)
        // The saved-runners section goes last and is skipped when createRunnersSection returns
        // null.
        return sections + listOfNotNull(scripts)
    }

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // Each optional part becomes an empty list when it is absent, so the result keeps the
        // order manifest, Makefile, buckconfigs, build files.
        val manifest = project.manifest?.let(::listOf).orEmpty()
        val makefile = MakefileTargets.findMakefile(project, files)?.let(::listOf).orEmpty()
        val configs = getBuckconfigPaths(project, files)
        val buckFiles = getBuildFilePaths(project, files)
        return manifest + makefile + configs + buckFiles
    }

    // The build-definition (BUCK) files plus the Makefiles.
    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> =
        getBuildFilePaths(project, files) + MakefileTargets.listMakefiles(project)

    /**
     * Only the third component of each triple returned by buildFiles is kept as the path.
     */
    fun getBuildFilePaths(project: PanelProject, files: ProjectFiles): List<String> =
        Buck2Project(project.dir).buildFiles(files).map { it.third }

    /**
     * One .buckconfig path is built per cell directory; distinct collapses cells that share a
     * directory into a single entry.
     */
    fun getBuckconfigPaths(project: PanelProject, files: ProjectFiles): List<String> =
        Buck2Project(project.dir)
            .cells(files)
            .map { (_, dir) -> ProjectFiles.join(dir, ".buckconfig") }
            .distinct()

    /**
     * The result is null when toolLocator finds buck2; otherwise the message text is used to
     * disable the nodes.
     */
    fun getInstallHint(): String? =
        if (toolLocator.find("buck2") == null) {
            "Install Buck2 (github.com/facebook/buck2/releases) and put buck2 on your PATH."
        } else null

    /** A `buck2 <verb> <label>` run request, its name capped at 120 characters. */
    private fun buildRunRequest(
        project: PanelProject,
        verb: String,
        label: String,
    ): RunConfigurationRequest =
        RunConfigHelper.createRunConfiguration(
            command = listOf("buck2", verb, label),
            cwd = project.dir,
            name = "${project.name}: buck2 $verb $label".take(120),
            kind = "buck2",
        )

    /**
     * The description and the command come from the same list, so the shown text matches what
     * runs; with no labels the build command is just "buck2 build".
     */
    private fun buildTaskNode(
        project: PanelProject,
        labels: List<String>,
        hint: String?,
        files: ProjectFiles,
    ): BuildPanelNodeResponse? {
        val build =
            BuildPanelNodeResponse(
                id = "task:build",
                name = "Build all",
                kind = "task",
                description = listOf("buck2", "build").plus(labels).joinToString(" "),
                runConfiguration =
                    RunConfigHelper.createRunConfiguration(
                        command = listOf("buck2", "build") + labels,
                        cwd = project.dir,
                        name = "${project.name}: buck2 build",
                        kind = "buck2",
                    ),
                disabledReason = hint,
            )
        val test =
            BuildPanelNodeResponse(
                id = "task:test",
                name = "Test all",
                kind = "task",
                description = listOf("buck2", "test").plus(labels).joinToString(" "),
                runConfiguration =
                    RunConfigHelper.createRunConfiguration(
                        command = listOf("buck2", "test") + labels,
                        cwd = project.dir,
                        name = "${project.name}: buck2 test",
                        kind = "buck2",
                    ),
                disabledReason = hint,
            )
        // Generate the compilation database via the Prelude bxl, then symlink it at the root as
        // compile_commands.json.
        val bxlArgs =
            listOf(
                "bxl",
                "prelude//cxx/tools/compilation_database.bxl:generate",
                "--",
                "--targets",
            ) + labels
        // Each argument goes through CommandFormatter.quote before the join, so the bxl call is
        // embedded in the script below as one prepared string.
        val bxl = (listOf("buck2") + bxlArgs).joinToString(" ", transform = CommandFormatter::quote)
        // The name is capped at 120 characters, like buildRunRequest's names; the build and test
        // names above are not capped.
        val name = "${project.name}: Generate compile commands".take(120)
        // db=$(...) captures the bxl call's standard output as the database path, and ln -sf links
        // compile_commands.json to it, replacing any existing link; the backslash-escaped dollars
        // keep a literal $ in the script.
        val command =
            CommandFormatter.toScript(
                "db=\$($bxl)",
                "ln -sf \"\$db\" compile_commands.json",
            )
        // This request is built directly from the script text, not from a command list, and its
        // cwd is resolved through ProjectFiles.workingDir.
        val run =
            RunConfigurationRequest(
                name = name,
                launch = command,
                cwd = ProjectFiles.workingDir(project.dir),
                kind = "buck2",
            )
        val compile =
            BuildPanelNodeResponse(
                id = "task:compile-commands",
                name = "Generate compile commands",
                kind = "task",
                description = "Link the Prelude's compilation database at the root for clangd",
                runConfiguration = run,
                disabledReason = hint,
            )
        // Node order is build, test, compile commands; a Make targets node, when present, goes
        // before them.
        val tasks = listOf(build, test, compile)
        return RunConfigHelper.createSection(
            "tasks",
            "Tasks",
            listOfNotNull(MakefileTargets.makeTargetsNode(project, files)) + tasks,
        )
    }

    /**
     * The result holds a Targets section of package nodes and a Tests section, and either can be
     * null and dropped.
     */
    internal fun buildTargetNodes(
        project: PanelProject,
        targets: List<Buck2Target>,
        group: String,
        hint: String?,
    ): List<BuildPanelNodeResponse> {
        // Each node's default run uses the target's own verb, and binary targets gain an extra
        // "run" action built with buildRunRequest.
        fun node(
            target: Buck2Target,
            id: String,
            title: String,
        ): BuildPanelNodeResponse =
            BuildPanelNodeResponse(
                id = id,
                name = title,
                kind = "target",
                description = target.kind,
                runConfiguration = buildRunRequest(project, target.verb, target.label),
                file = target.file,
                line = target.line,
                group = group,
                disabledReason = hint,
                actions = buildMap { if (target.binary) put("run", buildRunRequest(project, "run", target.label)) },
            )

        // Drop targets with a repeated label, keeping the first occurrence.
        val unique = targets.distinctBy { it.label }
        // One node per package; it points at the first target file found among its members.
        val tree =
            unique.groupBy { it.packageLabel }.map { (pkg, members) ->
                BuildPanelNodeResponse(
                    id = "package:$pkg",
                    name = pkg,
                    kind = "package",
                    description = "${members.size} target${if (members.size == 1) "" else "s"}",
                    file = members.firstNotNullOfOrNull { it.file },
                    group = group,
                    children = members.map { node(it, "target:${it.label}", it.name) },
                )
            }
        // Package nodes keep groupBy's order, which follows each package's first appearance among
        // the unique targets.
        val targetsSection = RunConfigHelper.createSection("targets", "Targets", tree, group = group)
        // Test targets appear both in their package and here; the "test:" id prefix keeps these
        // ids apart from the "target:" ones, and these nodes are titled by the full label.
        val tests = unique.filter { it.test }.map { node(it, "test:${it.label}", it.label) }
        val testSection = RunConfigHelper.createSection("tests", "Tests", tests, group = group)
        return listOfNotNull(targetsSection, testSection)
    }

    companion object {
        /**
         * Only an exact first element of "buck2" matches, so an empty command or a path such as
         * /usr/bin/buck2 is not included.
         */
        private fun isBuck2Command(command: List<String>): Boolean = command.firstOrNull() == "buck2"
    }
}
