/*
 * Builds the nodes of a build panel: tasks, scripts, dependencies and groups. Each id is prefixed
 * by its kind ("task:", "command:", "dependency:", "group:"), so a task and a script with the same
 * label still get distinct ids. Task and script nodes get a run configuration from
 * RunConfigHelper, titled "<project name>: <label>", run in the project's directory with the shell
 * name given to the constructor. Their disabled reason comes from missingToolMessage, which checks
 * the constructor's tool through the PathFinder. A dependency node's description is its version
 * and configuration joined with " · ". For a project dependency with neither, it falls back to
 * "project", and otherwise to null.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.scala.ScalaDependency

/**
 * Small factories for [BuildPanelNodeResponse] values.
 */
class PanelNodeFactory(
    private val finder: PathFinder,
    private val toolName: String,
    private val requirement: String,
    private val shellName: String,
    private val installHint: String,
) {

    /** Why [command] can't run on this machine, or null when its tool is available. */
    fun missingToolMessage(command: List<String>): String? {
        // The command must have at least one element, because first() throws on an empty list. A
        // first word containing '/' counts as an explicit path, so the PathFinder lookup is
        // skipped. The lookup is always for toolName, not for the command's own first word. For
        // example, ["./gradlew", "build"] returns null without any lookup, while ["sbt",
        // "compile"] returns the message if finder.find(toolName) gives null.
        if (!command.first().contains('/') && finder.find(toolName) == null) {
            // The text is built only from constructor values, so every command of this factory
            // gets the same message.
            return "Needs $requirement, which is not on this machine ($installHint)."
        }
        // Null means the node stays enabled, because this result is passed straight into
        // disabledReason.
        return null
    }

    /** A task node that runs [command] in [project]. */
    fun taskNode(
        project: PanelProject,
        id: String,
        label: String,
        tooltip: String,
        command: List<String>,
        file: String,
        line: Int? = null,
        extraEnv: Map<String, String> = emptyMap(),
    ): BuildPanelNodeResponse =
        BuildPanelNodeResponse(
            id = "task:$id",
            name = label,
            kind = "task",
            description = tooltip,
            runConfiguration = RunConfigHelper.createRunConfiguration(
                "${project.name}: $label", project.dir, command, shellName, extraEnv,
            ),
            file = file,
            line = line,
            disabledReason = missingToolMessage(command),
        )

    /** A script node that runs [command] in [project]. */
    fun commandNode(
        project: PanelProject,
        label: String,
        tooltip: String,
        command: List<String>,
        file: String,
        line: Int? = null,
        extraEnv: Map<String, String> = emptyMap(),
    ): BuildPanelNodeResponse =
        BuildPanelNodeResponse(
            id = "command:$label",
            name = label,
            kind = "script",
            description = tooltip,
            runConfiguration = RunConfigHelper.createRunConfiguration(
                "${project.name}: $label", project.dir, command, shellName, extraEnv,
            ),
            file = file,
            line = line,
            disabledReason = missingToolMessage(command),
        )

    /** A dependency node: a library, or pass [isProject] for a project. */
    fun dependencyNode(
        project: String,
        file: String,
        coordinates: String,
        version: String?,
        configuration: String?,
        line: Int?,
        isProject: Boolean = false,
    ): BuildPanelNodeResponse =
        BuildPanelNodeResponse(
            id = "dependency:$project:$coordinates:${configuration.orEmpty()}",
            name = coordinates,
            kind = "dependency",
            description = listOfNotNull(version, configuration).joinToString(" · ").ifEmpty { if (isProject) "project" else null },
            file = file,
            line = line,
            dependency = DependencyNodeResponse(
                coordinates,
                kind = if (isProject) "project" else "library",
                version = version,
                scope = configuration,
            ),
        )

    /** A grouping node holding [children]. */
    fun groupNode(
        id: String,
        label: String,
        tooltip: String?,
        file: String,
        line: Int?,
        children: List<BuildPanelNodeResponse>,
    ): BuildPanelNodeResponse =
        BuildPanelNodeResponse(
            id = "group:$id",
            name = label,
            kind = "group",
            description = tooltip,
            file = file,
            line = line,
            children = children,
        )

    /** Project dependencies given by coordinates, followed by library nodes for [detailedDependencies]. */
    fun dependencyNodes(
        project: String,
        file: String,
        coordinateDependencies: List<String>,
        detailedDependencies: List<ScalaDependency>,
        line: Int?,
    ): List<BuildPanelNodeResponse> =
        coordinateDependencies.map { coordinates -> dependencyNode(project, file, coordinates, null, null, line, isProject = true) } +
            detailedDependencies.map { d -> dependencyNode(project, file, d.coordinates, d.version, d.configuration, d.line) }
}
