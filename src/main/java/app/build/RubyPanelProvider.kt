package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.projectmodel.ruby.RakeTask

/**
 * The build panel for Ruby projects.
 *
 * Tasks carries the Bundler commands, a test command (RSpec, or Rails' own runner) and one node
 * per rake task the Rakefile and lib/tasks name. Commands lists bin/dev when there is one and the
 * server/console for a Rails app, or rackup for a Rack app. Dependencies shows the resolved graph
 * from Gemfile.lock when there is one, else the Gemfile's gems by group.
 */
public class RubyPanelProvider(
    private val tools: PathFinder = EnvPathLocator(),
) : SyncBuilder {

    /**
     * Bundler is the only kind this builder reports.
     */
    override val kinds: Set<String> = setOf("bundler")

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val gemfilePath = ProjectFiles.join(project.dir, "Gemfile")
        // A missing or unreadable Gemfile ends the work here, so a project without one gets an
        // empty panel rather than partial sections.
        val gemfile = files.readText(gemfilePath)?.let { Gemfile.parse(it) }
            ?: return emptyList()
        val rakeTasks = loadRakeTasks(project, files)
        // The list order is the order of the sections in the panel, and filterNotNull drops any
        // builder that came back null.
        val sections = listOf(
            buildTasksNode(project, files, gemfile, rakeTasks, target = "files"),
            RunConfigHelper.createSection("commands", "Commands", buildCommandNodes(project, files)),
            buildDependenciesNode(project, files, gemfilePath, gemfile),
            RunConfigHelper.createRunnersSection(
                project.dir,
                runConfigs,
                filter = ::isRubyToolTask,
            ),
        ).filterNotNull()
        return sections
    }

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // The three root manifests are listed whether or not they exist, while the .rake files
        // come from a listing of what is actually there.
        return listOf("Gemfile", "Gemfile.lock", "Rakefile")
            .map { ProjectFiles.join(project.dir, it) } + findRakeFiles(project, files)
    }

    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // Unlike the manifests, a marker is returned only when the file exists.
        return projectMarkers
            .map { ProjectFiles.join(project.dir, it) }
            .filter { files.exists(it) }
    }

    override fun buildGraph(
        project: PanelProject,
        files: ProjectFiles,
        target: String,
    ): DependencyGraph? {
        // Only the whole-project target "." has a graph, which matches the graphKey "." that
        // buildDependenciesNode puts on its resolved node.
        if (target != ".") return null
        val gemfile = files.readText(ProjectFiles.join(project.dir, "Gemfile"))
            ?.let { Gemfile.parse(it) } ?: return null
        // Without a Gemfile.lock there is nothing resolved to show, so callers fall back to the
        // Gemfile's own gem list.
        val lock = files.readText(ProjectFiles.join(project.dir, "Gemfile.lock")) ?: return null
        return GemfileGraphBuilder.buildGraph(lock, project.name, gemfile)
    }

    override fun buildNodesFromGraph(
        project: PanelProject,
        files: ProjectFiles,
        target: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        val gemfilePath = ProjectFiles.join(project.dir, "Gemfile")
        // Maps each gem name to its Gemfile line, and a repeated name keeps its last line. A
        // missing Gemfile leaves the map empty, so no gem gets a declared location.
        val lines = files.readText(gemfilePath)?.let { Gemfile.parse(it) }
            ?.gems?.associate { it.name to it.line }.orEmpty()
        // Gems named in the Gemfile link to their line, and gems found only in the graph get null.
        return DependencyTrees.buildTrees(graph, target, mode = "files") { name ->
            lines[name]?.let { line -> DependencyTrees.Declared(gemfilePath, line) }
        }
    }

    fun buildTasksNode(
        project: PanelProject,
        files: ProjectFiles,
        gemfile: Gemfile,
        rakeTasks: List<RakeTask>,
        target: String,
    ): BuildPanelNodeResponse? {
        val gemfilePath = ProjectFiles.join(project.dir, "Gemfile")
        // For example, "install" becomes a node with id "task:bundle:install" that runs the
        // command bundle install.
        val bundleTasks = bundleCommands.map { (command, description) ->
            buildTaskNode(
                project, "bundle:$command", command, description,
                listOf("bundle", command),
                file = gemfilePath, target = target,
            )
        }
        // RSpec is checked first, so a Rails app that also has an RSpec gem gets the rspec
        // command. With neither an RSpec gem nor Rails, no test node is added.
        val testCommand = when {
            RailsDetector.rspecGemNames().any(gemfile::has) ->
                listOf("bundle", "exec", "rspec") to "Runs the specs with RSpec"
            RailsDetector.isRailsApp(project.dir, files) ->
                RailsDetector.railsCommand(project.dir, files, "test") to
                    "Runs the tests with Rails' runner"
            else -> null
        }
        // At most 300 rake tasks are listed.
        val tasksNode = rakeTasks.takeIf { it.isNotEmpty() }?.take(300)?.let { tasks ->
            val rakefile = ProjectFiles.join(project.dir, "Rakefile")
            // The description counts the listed tasks, so 1 task reads "1 task" and 3 tasks read
            // "3 tasks"; past 300 it still says 300.
            BuildPanelNodeResponse(
                id = "group:rake",
                name = "rake",
                kind = "group",
                description = "${tasks.size} task${if (tasks.size == 1) "" else "s"}",
                children = tasks.map { task ->
                    buildTaskNode(
                        project, "rake:${task.name}", task.name,
                        task.description ?: "rake ${task.name}",
                        listOf("bundle", "exec", "rake", task.name),
                        file = task.file ?: rakefile, line = task.line, target = target,
                    )
                },
                file = rakefile.takeIf { files.exists(it) },
                group = target,
            )
        }
        // Children appear as the Bundler commands, then the test command, then the rake group, and
        // listOfNotNull drops whichever of the last two is absent.
        val children = bundleTasks +
            listOfNotNull(
                testCommand?.let { (command, description) ->
                    buildTaskNode(
                        project, "test", "test", description, command,
                        file = gemfilePath, target = target,
                    )
                },
                tasksNode,
            )
        return RunConfigHelper.createSection("tasks", "Tasks", children, group = target)
    }

    private fun loadRakeTasks(project: PanelProject, files: ProjectFiles): List<RakeTask> {
        val rakefile = ProjectFiles.join(project.dir, "Rakefile")
        // The Rakefile is read first and the lib/tasks files follow in sorted order. distinctBy
        // keeps the first task of each name, so a Rakefile task hides a .rake task with the same
        // name. A file that cannot be read adds no tasks.
        return (listOf(rakefile) + findRakeFiles(project, files))
            .flatMap { path ->
                val text = files.readText(path) ?: return@flatMap emptyList<RakeTask>()
                // Each task's file is set to the path it was read from, so its node opens that
                // file.
                RakefileParser.parseTasks(text).map { it.copy(file = path) }
            }
            .distinctBy { it.name }
    }

    private fun findRakeFiles(project: PanelProject, files: ProjectFiles): List<String> {
        return files.listFiles(project.dir)
            .filter {
                // The listing is matched against project-relative paths such as lib/tasks/db.rake,
                // which are joined to the project directory only after sorting.
                it.startsWith("lib/tasks/") && it.endsWith(".rake") && !PathFilter.isExcluded(it)
            }
            .sorted()
            .map { ProjectFiles.join(project.dir, it) }
    }

    private fun buildCommandNodes(project: PanelProject, files: ProjectFiles): List<BuildPanelNodeResponse> {
        val nodes = mutableListOf<BuildPanelNodeResponse>()
        val configRu = ProjectFiles.join(project.dir, "config.ru")
        // Rails takes precedence, so a Rails app that also has a config.ru gets no rackup node. A
        // project with neither gets an empty list.
        when {
            RailsDetector.isRailsApp(project.dir, files) -> {
                val manifest = ProjectFiles.join(project.dir, "config/application.rb")
                val dev = ProjectFiles.join(project.dir, "bin/dev")
                // The bin/dev node appears only when the script exists, whereas server and console
                // are always offered for a Rails app and point at config/application.rb.
                if (files.exists(dev)) {
                    nodes += buildScriptNode(
                        project, "dev", "Its Procfile.dev's processes together",
                        listOf("bin/dev"), dev,
                    )
                }
                nodes += buildScriptNode(
                    project, "server", "Rails development server",
                    RailsDetector.railsCommand(project.dir, files, "server"), manifest,
                )
                nodes += buildScriptNode(
                    project, "console", "Rails console",
                    RailsDetector.railsCommand(project.dir, files, "console"), manifest,
                )
            }
            files.exists(configRu) -> nodes += buildScriptNode(
                project, "rackup", "Rack app (config.ru)", listOf("bundle", "exec", "rackup"), configRu,
            )
        }
        return nodes
    }

    private fun buildDependenciesNode(
        project: PanelProject,
        files: ProjectFiles,
        gemfilePath: String,
        gemfile: Gemfile,
    ): BuildPanelNodeResponse? {
        // When the lockfile resolves, the section holds a single node that carries a summary of
        // the graph and the graphKey "." rather than a list of gems.
        val resolved = buildGraph(project, files, ".")
        if (resolved != null) {
            return RunConfigHelper.createSection(
                "dependencies", "Dependencies",
                listOf(
                    BuildPanelNodeResponse(
                        id = "resolved:.",
                        name = project.name,
                        kind = "configuration",
                        description = DependencyTrees.summarize(resolved),
                        file = gemfilePath,
                        graphKey = ".",
                    ),
                ),
            )
        }
        // Each gem is filed under its first group only, so a gem in [development, test] shows
        // under development, and a gem with no group shows under "default".
        val groups = gemfile.gems.groupBy { it.groups.firstOrNull() ?: "default" }
            .map { (group, gems) ->
                BuildPanelNodeResponse(
                    id = "dependencies:$gemfilePath:$group",
                    name = group,
                    kind = "group",
                    description = gems.size.toString(),
                    file = gemfilePath,
                    children = gems.map { gem ->
                        BuildPanelNodeResponse(
                            id = "dependency:$gemfilePath:$group:${gem.name}",
                            name = gem.name,
                            kind = "dependency",
                            description = gem.requirement,
                            file = gemfilePath,
                            line = gem.line,
                            dependency = DependencyNodeResponse(
                                name = gem.name,
                                scope = group.takeIf { it != "default" },
                                range = gem.requirement,
                                kind = if (gem.local) "project" else "library",
                            ),
                        )
                    },
                )
            }
        return RunConfigHelper.createSection("dependencies", "Dependencies", groups)
    }

    /**
     * Ids are "task:" plus the suffix, so callers keep them distinct with prefixes such as
     * "bundle:" and "rake:". Whether the node is disabled depends only on the command's first
     * word.
     */
    private fun buildTaskNode(
        project: PanelProject,
        suffix: String,
        name: String,
        description: String,
        command: List<String>,
        file: String,
        line: Int? = null,
        target: String = "files",
    ): BuildPanelNodeResponse = BuildPanelNodeResponse(
        id = "task:$suffix",
        name = name,
        kind = "task",
        description = description,
        runConfiguration = RunConfigHelper.createRunConfiguration(
            "${project.name}: $name", project.dir, command, kind = "ruby",
        ),
        file = file,
        line = line,
        group = target,
        disabledReason = getMissingToolMessage(command.first()),
    )

    /**
     * Works like buildTaskNode, but ids use the "command:" prefix and the node carries no line and
     * no group.
     */
    private fun buildScriptNode(
        project: PanelProject,
        name: String,
        description: String,
        command: List<String>,
        file: String,
    ): BuildPanelNodeResponse = BuildPanelNodeResponse(
        id = "command:$name",
        name = name,
        kind = "script",
        description = description,
        runConfiguration = RunConfigHelper.createRunConfiguration(
            "${project.name}: $name", project.dir, command, kind = "ruby",
        ),
        file = file,
        disabledReason = getMissingToolMessage(command.first()),
    )

    /**
     * Names the tool a command needs when it isn't on this machine, or returns null when it is.
     */
    private fun getMissingToolMessage(tool: String): String? {
        // A script path such as bin/dev runs on Ruby.
        val executable = if (tool.contains('/')) "ruby" else tool
        // When the tool is not found, the message uses its label, or the bare name for tools
        // without one. For example, bin/dev is checked as ruby and reads "Needs Ruby…", while a
        // missing rspec reads "Needs rspec…".
        return if (tools.find(executable) != null) null else {
            val name = toolLabels[executable] ?: executable
            "Needs $name, which is not on this machine (brew install ruby)."
        }
    }

    public companion object {

        /**
         * Only the first word of a run configuration's command is compared against these names.
         */
        private val rubyTools = setOf("ruby", "bundle", "rake", "rails", "rspec", "rackup")

        /** Maps executable names to user-friendly labels. */
        private val toolLabels = mapOf(
            "ruby" to "Ruby",
            "bundle" to "Bundler",
        )

        /**
         * These are the files that getExtraFiles reports, and only those that exist.
         */
        private val projectMarkers = listOf(
            "config/application.rb", "config.ru", "bin/dev", "bin/rails", ".rspec",
        )

        /** The Bundler commands offered as tasks, with their descriptions. */
        private val bundleCommands = listOf(
            "install" to "Installs the gems Gemfile.lock pins (or resolves them, with none)",
            "update" to "Resolves the newest gems the Gemfile allows and writes Gemfile.lock",
            "outdated" to "Lists the gems with newer versions",
        )

        /** True when the command starts with one of the Ruby tools. */
        private fun isRubyToolTask(command: List<String>): Boolean =
            command.firstOrNull() in rubyTools
    }
}
