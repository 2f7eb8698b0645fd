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
        // Only a bare command name is checked, and the lookup is for the configured tool, not for
        // the command word itself. A command given as a path, such as "./sbtw", is never checked.
        // An empty command throws, because first() has no element.
        if (!command.first().contains('/') && finder.find(toolName) == null) {
            // The result becomes disabledReason in taskNode and commandNode, so any non-null
            // message shows the node as disabled.
            return "Needs $requirement, which is not on this machine ($installHint)."
        }
        // Null covers two cases: the command is path-style, or the tool was found on this machine.
        return null
    }

    /** A task node that runs [command] in [project]. */
    fun taskNode(
        project: PanelProject,
        id: String,
        label: String,
        tooltip: String,
        command: List<String>,
        meta: String,
        order: Int? = null,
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
            file = meta,
            line = order,
            disabledReason = missingToolMessage(command),
        )

    /** A script node that runs [command] in [project]. */
    fun commandNode(
        project: PanelProject,
        label: String,
        tooltip: String,
        command: List<String>,
        meta: String,
        order: Int? = null,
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
            file = meta,
            line = order,
            disabledReason = missingToolMessage(command),
        )

    /** A dependency node: a library, or pass [isProject] for a project. */
    fun dependencyNode(
        project: String,
        meta: String,
        coordinates: String,
        version: String?,
        configuration: String?,
        order: Int?,
        isProject: Boolean = false,
    ): BuildPanelNodeResponse =
        BuildPanelNodeResponse(
            id = "dependency:$project:$coordinates:${configuration.orEmpty()}",
            name = coordinates,
            kind = "dependency",
            description = listOfNotNull(version, configuration).joinToString(" · ").ifEmpty { if (isProject) "project" else null },
            file = meta,
            line = order,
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
        meta: String,
        order: Int?,
        children: List<BuildPanelNodeResponse>,
    ): BuildPanelNodeResponse =
        BuildPanelNodeResponse(
            id = "group:$id",
            name = label,
            kind = "group",
            description = tooltip,
            file = meta,
            line = order,
            children = children,
        )

    /** Project dependencies given by coordinates, followed by library nodes for [detailedDependencies]. */
    fun dependencyNodes(
        project: String,
        meta: String,
        coordinateDependencies: List<String>,
        detailedDependencies: List<ScalaDependency>,
        order: Int?,
    ): List<BuildPanelNodeResponse> =
        coordinateDependencies.map { coordinates -> dependencyNode(project, meta, coordinates, null, null, order, isProject = true) } +
            detailedDependencies.map { d -> dependencyNode(project, meta, d.coordinates, d.version, d.configuration, d.line) }
}
