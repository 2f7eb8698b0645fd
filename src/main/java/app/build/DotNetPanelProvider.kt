/*
 * Builds the panel for one .NET project from its .csproj, parsed by MsBuildProject. If the
 * manifest can't be read or parsed, no nodes are produced at all. Otherwise the tasks are filtered
 * by the manifest's runnable, test and web flags, and the commands come from the launch profiles.
 * Dependencies list project references first, then packages, which fall back to central versions
 * when they declare none. A runners section is added for run configurations whose command is a
 * dotnet executable. getManifestFiles names the files whose contents these nodes are built from.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.dotnet.MsBuildProject

/**
 * Builds the panel for a .NET project found by its .csproj manifest:
 * - **Tasks**: dotnet build / test / run / watch / publish / pack / clean / restore
 * - **Commands**: each profile in Properties/launchSettings.json
 * - **Dependencies**: project references, then NuGet packages with their resolved versions
 */
class DotNetPanelProvider(private val tools: PathFinder = EnvPathLocator()) : SyncBuilder {

    override val kinds: Set<String> = setOf("dotnet")

    /**
     * One factory is shared by every node this provider builds, and it is set up with the injected
     * PathFinder.
     */
    private val nodeFactory = PanelNodeFactory(tools, "dotnet", ".NET SDK", "dotnet", "brew install --cask dotnet-sdk")

    override fun buildNodes(project: PanelProject, files: ProjectFiles, runConfigs: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
        val csprojPath = project.manifest
        val csContent = files.readText(csprojPath) ?: return emptyList()

        val manifest = MsBuildProject.parse(csContent) ?: return emptyList()
        // Commands pass only the file name, e.g. "src/App/App.csproj" becomes "App.csproj".
        val csprojRel = csprojPath.substringAfterLast('/')

        // Offer only the tasks that fit what the project declares.
        fun offers(task: String): Boolean = when (task) {
            "run", "publish" -> manifest.runnable
            "test" -> manifest.test
            "watch" -> manifest.web
            "pack" -> !manifest.runnable && !manifest.test
            else -> true
        }

        // Each task uses its verb as both id and name and runs "dotnet <verb> <csproj file name>".
        // For example, a runnable project without tests that isn't web gets build, run, publish,
        // clean and restore, but not watch, test or pack.
        val tasks = commandDescriptions.filter { offers(it.first) }.map { (task, description) ->
            nodeFactory.taskNode(project, task, task, description, listOf("dotnet", task, csprojRel), csprojPath)
        }

        val launchSettingsPath = ProjectFiles.join(project.dir, "Properties/launchSettings.json")
        // A missing or unparsable launchSettings.json yields no commands. A profile without a url
        // is described as "Launch profile".
        val commands = files.readText(launchSettingsPath)?.let(LaunchSettingsParser::parse).orEmpty()
            .map { profile ->
                nodeFactory.commandNode(
                    project, profile.name, profile.url ?: "Launch profile",
                    listOf("dotnet", "run", "--project", csprojRel, "--launch-profile", profile.name),
                    launchSettingsPath, profile.line,
                )
            }

        // Versions from Directory.Packages.props, used when a package reference declares none.
        val centralVersions = findPackagesProps(project, files)
            ?.let { files.readText(it) }
            ?.let { MsBuildProject.parseCentralVersions(it) }
            .orEmpty()

        // A project reference is named by its file name without extension, e.g.
        // "../Lib/Lib.csproj" gives "Lib", and has no version. A package uses its own version
        // first, then the central version under the same name, and otherwise null.
        val dependencies = manifest.references.map { reference ->
            nodeFactory.dependencyNode(
                project = project.name,
                file = csprojPath,
                coordinates = reference.path.substringAfterLast('/').substringBeforeLast('.'),
                version = null, configuration = null,
                line = reference.line, isProject = true,
            )
        } + manifest.packages.map { reference ->
            nodeFactory.dependencyNode(
                project = project.name,
                file = csprojPath,
                coordinates = reference.name,
                version = reference.version ?: centralVersions[reference.name],
                configuration = if (reference.development) "development" else null,
                line = reference.line,
            )
        }

        // Any section returned as null is dropped, and the rest keep this order.
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection("commands", "Commands", commands),
            RunConfigHelper.createSection("dependencies", "Dependencies", dependencies),
            RunConfigHelper.createRunnersSection(project.dir, runConfigs) { it.isDotNetPath() },
        )
    }

    /**
     * The launchSettings path is listed whether or not the file exists, but the props file is
     * listed only when one is found.
     */
    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> = listOfNotNull(
        project.manifest,
        ProjectFiles.join(project.dir, "Properties/launchSettings.json"),
        findPackagesProps(project, files),
    )

    /**
     * Returns the first existing Directory.Packages.props among the directories listed for the project's dir.
     */
    private fun findPackagesProps(project: PanelProject, files: ProjectFiles): String? =
        files.ancestors(project.dir)
            .map { ProjectFiles.join(it, "Directory.Packages.props") }
            .firstOrNull { files.exists(it) }

    /**
     * Matches when the first argument's last path segment is "dotnet", e.g.
     * "/usr/local/share/dotnet/dotnet"; an empty command never matches.
     */
    private fun List<String>.isDotNetPath(): Boolean =
        firstOrNull()?.substringAfterLast('/') == "dotnet"

    companion object {
        /**
         * This order is the order tasks appear in the panel. The first element of each pair is
         * both the dotnet verb and the key that offers checks.
         */
        private val commandDescriptions = listOf(
            "build" to "Builds it and what it references",
            "test" to "Builds it and runs its tests",
            "run" to "Builds it, then runs it",
            "watch" to "Runs it and reloads on every save",
            "publish" to "Builds it for release into bin/Release/…/publish",
            "pack" to "Builds its NuGet package",
            "clean" to "Deletes what the build made (bin/, obj/)",
            "restore" to "Restores its NuGet packages",
        )
    }
}
