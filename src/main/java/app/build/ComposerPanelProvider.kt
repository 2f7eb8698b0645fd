/*
 * Turns a PHP project's composer.json into the nodes of a run/build panel: Composer lifecycle
 * tasks, the first matching test runner, Artisan commands, composer.json scripts, a serve command,
 * dependencies and active runners. buildNodes reads the manifest once and checks once for an
 * `artisan` file, then hands both to the private builders for each section. Each runnable node
 * carries a run configuration, and a disabled reason when the tool it starts is not found by the
 * locator. Dependencies come from the resolved composer.lock graph when buildGraph can produce
 * one; otherwise they come from the requires declared in the manifest.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.php.ComposerManifest
import com.altatix.projectmodel.php.ComposerRequire

/**
 * Shapes a `composer.json` project into the wire nodes the run/build panel renders: the
 * Composer lifecycle tasks, the project's test runner, its Artisan commands, its
 * `composer.json` scripts, a serve command and its dependencies.
 */
class ComposerPanelProvider(
    private val locator: PathFinder = EnvPathLocator(),
) : SyncBuilder {
    /**
     * The single project kind string this builder declares.
     */
    override val kinds: Set<String> = setOf("composer")

    /**
     * Returns an empty list when composer.json cannot be read or parsed. Otherwise the sections
     * come in a fixed order: tasks, scripts, commands, dependencies, runners. listOfNotNull drops
     * any section that comes back null.
     */
    override fun buildNodes(
        project: PanelProject,
        reader: ProjectFiles,
        activeRuns: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val manifestPath = ProjectFiles.join(project.dir, "composer.json")
        val manifest = reader.readText(manifestPath)?.let { ComposerManifest.parse(it) } ?: return emptyList()
        // Computed once because both the Artisan group and the serve node depend on whether this
        // file exists.
        val hasArtisan = reader.exists(ProjectFiles.join(project.dir, "artisan"))
        // The runners section keeps only the active runs whose first element is `php` or
        // `composer`, as listed in runtimeKinds.
        return listOfNotNull(
            RunConfigHelper.createSection(
                id = "tasks",
                name = "Tasks",
                nodes = composerTaskNodes(project, manifestPath, manifest) +
                    listOfNotNull(artisanGroupNode(project, hasArtisan)),
            ),
            RunConfigHelper.createSection(id = "scripts", name = "Scripts", nodes = scriptNodes(project, manifestPath, manifest)),
            RunConfigHelper.createSection(id = "commands", name = "Commands", nodes = listOfNotNull(serveNode(project, reader, hasArtisan))),
            dependencyNodes(project, reader, manifestPath, manifest),
            RunConfigHelper.createRunnersSection(project.dir, activeRuns) { it.firstOrNull() in runtimeKinds },
        )
    }

    /** `composer.json` and `composer.lock` of the project. */
    override fun getManifestFiles(project: PanelProject, reader: ProjectFiles): List<String> =
        listOf(
            ProjectFiles.join(project.dir, "composer.json"),
            ProjectFiles.join(project.dir, "composer.lock"),
        )

    /** The PHP entry-point files that exist in the project. */
    override fun getExtraFiles(project: PanelProject, reader: ProjectFiles): List<String> =
        listOf("artisan", "public/index.php", "vendor/autoload.php")
            .map { ProjectFiles.join(project.dir, it) }
            .filter(reader::exists)

    /**
     * Only the root path "." is supported; any other packagePath gives null. Both composer.json
     * and composer.lock must be readable. The root is named after the manifest's `name`, or the
     * project name when it has none. dependencyNodes also calls this to decide which form the
     * Dependencies section takes.
     */
    override fun buildGraph(
        project: PanelProject,
        reader: ProjectFiles,
        packagePath: String,
    ): DependencyGraph? {
        if (packagePath != ".") return null
        val manifest = reader.readText(ProjectFiles.join(project.dir, "composer.json"))
            ?.let { ComposerManifest.parse(it) } ?: return null
        val lock = reader.readText(ProjectFiles.join(project.dir, "composer.lock")) ?: return null
        return ComposerGraphBuilder.buildGraph(lock, manifest.name ?: project.name, manifest)
    }

    /**
     * Graph package names are matched to composer.json requires without regard to case, so the
     * node for "Laravel/Framework" links to the line declaring "laravel/framework". If the same
     * lower-cased name is declared twice, associate keeps the later line. If composer.json cannot
     * be read, no tree node gets a declaration link.
     */
    override fun buildNodesFromGraph(
        project: PanelProject,
        reader: ProjectFiles,
        key: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        val composerJson = ProjectFiles.join(project.dir, "composer.json")
        // Lower-cased package name to the line of its declaration in composer.json.
        val declaredLines = reader.readText(composerJson)
            ?.let { ComposerManifest.parse(it) }
            ?.requires
            ?.associate { it.name.lowercase() to it.line }
            ?: emptyMap()
        return DependencyTrees.buildTrees(graph, key, "files") { name ->
            declaredLines[name.lowercase()]?.let { line ->
                DependencyTrees.Declared(file = composerJson, line = line)
            }
        }
    }

    private fun composerTaskNodes(
        project: PanelProject,
        manifestPath: String,
        manifest: ComposerManifest,
    ): List<BuildPanelNodeResponse> {
        // Each lifecycle id becomes "task:composer:install" and so on once taskNode adds its
        // prefix. The command is `composer` followed by the task name.
        val lifecycle = composerTasks.map { (name, description) ->
            taskNode(
                project = project,
                id = "composer:$name",
                name = name,
                description = description,
                command = listOf("composer", name),
                manifestPath = manifestPath,
            )
        }

        // The first known test runner the manifest requires.
        val runner = testRunners.firstOrNull { (packageName) -> manifest.requires(packageName) }
        // The description uses the binary's last path segment, so "vendor/bin/pest" gives "Runs
        // the tests with pest". The line comes from an exact, case-sensitive match on the
        // require's name. Because the binary contains '/', taskNode attaches no missing-tool
        // warning here.
        val runnerNode = runner?.let { (packageName, binary) ->
            taskNode(
                project = project,
                id = "test",
                name = "test",
                description = "Runs the tests with ${binary.substringAfterLast('/')}",
                command = listOf(binary),
                manifestPath = manifestPath,
                line = manifest.requires.find { it.name == packageName }?.line,
            )
        }

        // The lifecycle tasks keep their listed order, with the test runner, if any, placed last.
        return lifecycle + listOfNotNull(runnerNode)
    }

    /**
     * Prefixes the id with "task:" and names the run configuration "<project>: <name>". Only the
     * first command token is checked: `composer` for lifecycle tasks and `php` for Artisan
     * commands.
     */
    private fun taskNode(
        project: PanelProject,
        id: String,
        name: String,
        description: String,
        command: List<String>,
        manifestPath: String,
        line: Int? = null,
    ): BuildPanelNodeResponse {
        // A path such as `vendor/bin/pest` is not looked up on this machine; only a bare tool name is.
        val firstToken = command.first()
        val missingWarning = if (firstToken.contains('/')) null else missingToolWarning(firstToken)
        return BuildPanelNodeResponse(
            id = "task:$id",
            name = name,
            kind = "task",
            description = description,
            runConfiguration = RunConfigHelper.createRunConfiguration(
                name = "${project.name}: $name",
                cwd = project.dir,
                command = command,
                kind = "php",
            ),
            file = manifestPath,
            line = line,
            disabledReason = missingWarning,
        )
    }

    /**
     * Returns no group when the project has no `artisan` file. Each command name is split on
     * spaces to form extra arguments, so "route:list" runs as `php artisan route:list`. Child
     * nodes point at the artisan file rather than composer.json. The group description counts the
     * children, which is "5 commands" with the current list.
     */
    private fun artisanGroupNode(
        project: PanelProject,
        hasArtisan: Boolean,
    ): BuildPanelNodeResponse? {
        if (!hasArtisan) return null
        val artisan = ProjectFiles.join(project.dir, "artisan")
        val children = artisanCommands.map { (name, description) ->
            taskNode(
                project = project,
                id = "artisan:$name",
                name = name,
                description = description,
                command = listOf("php", "artisan") + name.split(' '),
                manifestPath = artisan,
            )
        }
        return BuildPanelNodeResponse(
            id = "group:artisan",
            name = "artisan",
            kind = "group",
            description = "${children.size} commands",
            file = artisan,
            children = children,
        )
    }

    private fun scriptNodes(
        project: PanelProject,
        manifestPath: String,
        manifest: ComposerManifest,
    ): List<BuildPanelNodeResponse> {
        // At most 200 scripts are shown. A script without its own description shows its commands
        // joined, so ["phpunit", "phpcs"] appears as "phpunit && phpcs". Every script node carries
        // the Composer check because scripts are started through ComposerScripts.runCommand.
        return ComposerScripts.listed(manifest.scripts)
            .take(200)
            .map { script ->
                BuildPanelNodeResponse(
                    id = "script:${script.name}",
                    name = script.name,
                    kind = "script",
                    description = script.description ?: script.commands.joinToString(" && "),
                    runConfiguration = RunConfigHelper.createRunConfiguration(
                        name = "${project.name}: ${script.name}",
                        cwd = project.dir,
                        command = ComposerScripts.runCommand(script.name),
                        kind = "php",
                    ),
                    file = manifestPath,
                    line = script.line,
                    disabledReason = missingToolWarning("composer"),
                )
            }
    }

    private fun serveNode(
        project: PanelProject,
        reader: ProjectFiles,
        hasArtisan: Boolean,
    ): BuildPanelNodeResponse? {
        // The Artisan server takes precedence. The built-in server is the fallback, and without
        // either entry point there is no serve node.
        val (command, detail, entry) = when {
            hasArtisan -> Triple(
                listOf("php", "artisan", "serve"),
                "Laravel development server",
                "artisan",
            )

            // Serves the `public` directory on the fixed address localhost:8000, with the project
            // directory as the working directory.
            reader.exists(ProjectFiles.join(project.dir, "public/index.php")) -> Triple(
                listOf("php", "-S", "localhost:8000", "-t", "public"),
                "PHP's built-in server on public/",
                "public/index.php",
            )

            else -> return null
        }
        return BuildPanelNodeResponse(
            id = "command:serve",
            name = "serve",
            kind = "script",
            description = detail,
            runConfiguration = RunConfigHelper.createRunConfiguration(
                name = "${project.name}: serve",
                cwd = project.dir,
                command = command,
                kind = "php",
            ),
            file = ProjectFiles.join(project.dir, entry),
            // Both alternatives need PHP.
            disabledReason = missingToolWarning("php"),
        )
    }

    /**
     * When a lock graph exists, the section holds one node whose graphKey "." matches the only
     * path buildGraph accepts. Otherwise the declared requires are grouped by table.
     */
    private fun dependencyNodes(
        project: PanelProject,
        reader: ProjectFiles,
        manifestPath: String,
        manifest: ComposerManifest,
    ): BuildPanelNodeResponse? {
        // Prefer the resolved graph from composer.lock when there is one.
        buildGraph(project, reader, ".")?.let { graph ->
            val rootName = manifest.name ?: project.name
            return RunConfigHelper.createSection(
                id = "dependencies",
                name = "Dependencies",
                nodes = listOf(
                    BuildPanelNodeResponse(
                        id = "resolved:.",
                        name = rootName,
                        kind = "configuration",
                        description = DependencyTrees.summarize(graph),
                        file = manifestPath,
                        graphKey = ".",
                    ),
                ),
            )
        }

        // groupBy keeps the order in which each table first appears, and keeps the declaration
        // order within each table.
        val groups = manifest.requires.groupBy(ComposerRequire::table)
        // Ids include the manifest path and the table, so a package required in two tables still
        // gets two distinct ids. The scope is null for a table that ComposerManifest.TABLES does
        // not map.
        val nodes = groups.map { (table, deps) ->
            BuildPanelNodeResponse(
                id = "dependencies:$manifestPath:$table",
                name = table,
                kind = "group",
                description = deps.size.toString(),
                file = manifestPath,
                children = deps.map { dep ->
                    BuildPanelNodeResponse(
                        id = "dependency:$manifestPath:$table:${dep.name}",
                        name = dep.name,
                        kind = "dependency",
                        description = dep.constraint,
                        file = manifestPath,
                        line = dep.line,
                        dependency = DependencyNodeResponse(
                            name = dep.name,
                            kind = "library",
                            range = dep.constraint,
                            scope = ComposerManifest.TABLES[table],
                        ),
                    )
                },
            )
        }
        return RunConfigHelper.createSection(id = "dependencies", name = "Dependencies", nodes = nodes)
    }

    /** A warning when [runtime] cannot be found on this machine, `null` otherwise. */
    private fun missingToolWarning(runtime: String): String? {
        // The label falls back to the raw name, while the install hint always uses the raw name.
        // For example, "composer" gives "Needs Composer, which is not on this machine (brew
        // install composer)."
        if (locator.find(runtime) != null) return null
        val label = runtimeLabels[runtime] ?: runtime
        return "Needs $label, which is not on this machine (brew install $runtime)."
    }

    companion object {
        /**
         * These are the first elements that decide which active runs appear in the runners
         * section.
         */
        private val runtimeKinds = setOf("php", "composer")

        private val runtimeLabels = mapOf(
            "php" to "PHP",
            "composer" to "Composer",
        )

        /** The Composer lifecycle commands, each with what it does. */
        private val composerTasks = listOf(
            "install" to "Installs the packages composer.lock pins (or resolves them, with none)",
            "update" to "Resolves the newest packages composer.json allows and writes composer.lock",
            "dump-autoload" to "Writes the class autoloader again",
            "validate" to "Checks composer.json and that composer.lock matches it",
        )

        /**
         * Test runners by package and binary; the first one the manifest requires is used.
         */
        private val testRunners = listOf(
            "pestphp/pest" to "vendor/bin/pest",
            "phpunit/phpunit" to "vendor/bin/phpunit",
        )

        /**
         * A name containing spaces would become several arguments after taskNode's split. The
         * Artisan "test" gets the id "task:artisan:test", so it does not collide with the runner's
         * "task:test".
         */
        private val artisanCommands = listOf(
            "migrate" to "Runs the database migrations",
            "test" to "Runs the tests",
            "route:list" to "Lists the routes",
            "queue:work" to "Works the queue's jobs",
            "optimize:clear" to "Clears every cached file",
        )
    }
}
