/*
 * Answers an agent's request for build instructions. execute resolves the open folder and project
 * names, loads the folder's structure, and narrows its projects by the optional `project`
 * argument. It then fetches each chosen project's build panel tree and renders it through
 * formatProject into text. The `section` argument only takes effect when exactly one project is
 * chosen. A summary output either names that project or counts the projects.
 */
package app.build

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.StructureProjectResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Tells the agent how to set up, build, test and run each project of the open folder: the file
 * that drives its build, the command line its check runs, what makes its environment, every
 * runnable task of its build panel with the command each one runs, the last build's state,
 * and how the build panel does the same in the app.
 */
class BuildReadTool(
    private val buildSource: () -> StructureService,
    private val folderSource: () -> Path?,
    private val projectNamesLoader: suspend () -> List<String>,
) : AgentTool {

    override val name = "read_builds"
    override val title = "Reading the builds"
    override val description =
        "How to set up, build, compile, test and run this folder's projects and their apps, in each " +
            "one's language and build tool: for each project (Gradle, Maven, npm, Python, Cargo, Go, " +
            "Make\u2026) its build file, the command line its check runs, what makes its environment " +
            "when it is not made, every task, script, target and run configuration its build offers " +
            "with the command each runs, and how to do the same in this app's build panel. Call it " +
            "when asked how to build, compile, test, run or set up the project or an app of it, or " +
            "what a build task does; answer with both the commands to type and the panel's steps. " +
            "Give `project` (its name, folder or build file) for one project, and `section` (`tasks`, " +
            "`scripts`, `commands`, `runners`\u2026) to list one section's tasks whole when it was " +
            "listed by its groups."
    /**
     * Neither property is marked required, so a call with no arguments covers every project and
     * lists each section whole or by group.
     */
    override val inputSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "project",
            "One project: its name, its folder, or its build file. Every project when left out.",
        )
        .addStringProperty(
            "section",
            "One section of that project's tasks to list whole (`tasks`, `scripts`, `commands`, " +
                "`runners`, `targets`, `lifecycle`, `tests`).",
        )
        .build()
    override val effect = ToolEffect.READ

    override suspend fun execute(call: ToolCall): ToolResult {
        // A missing folder fails before any names or structure are loaded.
        val folder = folderSource()
            ?: throw ToolInputException("No folder is open.")
        val projectNames = projectNamesLoader()
        // The same folder and names are passed again to structureTree below, so the project ids
        // read here stay valid there.
        val structure = buildSource().structure(folder, projectNames)
        if (structure.projects.isEmpty()) {
            throw ToolInputException(
                "No build file (build.gradle, pom.xml, package.json, pyproject.toml, Cargo.toml, go.mod, Makefile…) " +
                    "was found in this folder.",
            )
        }
        // readArgument gives null for a missing, JSON null or blank value, so `"  "` behaves like
        // leaving `project` out.
        val wanted = call.arguments.readArgument("project")
        val targets = if (wanted == null) {
            structure.projects
        } else {
            // Matching is exact and case-sensitive against the name, the folder (the root's empty
            // dir compared as "."), or the build file; several projects can match one value.
            structure.projects.filter {
                it.name == wanted || it.dir.ifEmpty { "." } == wanted || it.manifest == wanted
            }
        }
        // Only reachable when `project` was given, since an empty project list already failed
        // above.
        if (targets.isEmpty()) {
            throw ToolInputException(
                "No project is \"$wanted\". The projects: " +
                    structure.projects.joinToString { describeProject(it) } + ".",
            )
        }
        val section = call.arguments.readArgument("section")
        // One structureTree call is made per chosen project, in the structure's order, each
        // through a fresh buildSource() call.
        val sections = targets.map { project ->
            val tree = buildSource().structureTree(folder, projectNames, project.id).tree
            // With two or more projects the section filter is dropped, so large sections are shown
            // by group.
            formatProject(project, tree, sectionFilter = if (targets.size == 1) section else null)
        }
        // Sections are separated by a blank line; the summary reads "label · name" for one project
        // or, for example, "3 projects".
        return ToolResult.of(
            sections.joinToString("\n\n"),
            listOf(
                ToolOutput(
                    "summary",
                    if (targets.size == 1) {
                        "${targets[0].label} · ${targets[0].name}"
                    } else {
                        "${targets.size} projects"
                    },
                ),
            ),
        )
    }

    /**
     * A project at the folder root shows as, for example, "app (.)".
     */
    private fun describeProject(project: StructureProjectResponse): String =
        "${project.name} (${project.dir.ifEmpty { "." }})"

    /**
     * The builds text for one project: the header, the command line and setup step,
     * each task section with every runnable command (or its groups, when the section
     * is long), the build's last state, and how the panel runs the tasks.
     */
    companion object ReadBuildsSummaries {
        fun formatProject(
            project: StructureProjectResponse,
            nodes: List<BuildPanelNodeResponse>,
            sectionFilter: String?,
        ): String {
            val dir = project.dir.ifEmpty { "." }
            val build = project.build
            val lines = mutableListOf(
                "## ${project.label} project \"${project.name}\" in $dir (build file ${project.manifest})",
                "",
                "Command line, run in $dir:",
            )
            // The setup step is written before the check line, matching the order a user would run
            // them.
            build?.setup?.let { setup ->
                lines += "- Make its environment first (${setup.reason}): `${setup.command}`"
            }
            // A build whose command list is empty gets no check line, though its setup, hint and
            // last state still print.
            if (build != null && build.command.isNotEmpty()) {
                lines += "- Check it (what the panel's Build runs): `${build.command.joinToString(" ")}`"
            }
            build?.hint?.let { lines += "  Note: $it" }

            // Only top-level nodes of kind "section" become task sections; one whose id is
            // "dependencies" or ends in ":dependencies" is left out.
            val tasksRoot = nodes.filter {
                it.kind == "section" && it.id.substringAfterLast(':') != "dependencies" && it.id != "dependencies"
            }
            for (section in tasksRoot) {
                val runnables = collectRunnables(section.children)
                // A section with no runnable node prints nothing here, yet it still counts in the
                // tab list at the end.
                if (runnables.isEmpty()) continue
                // The filter matches the full id, the id's part after its last colon, or the
                // section name ignoring case.
                val wantsThisSection = sectionFilter != null && (
                    section.id == sectionFilter ||
                        section.id.substringAfterLast(':') == sectionFilter ||
                        section.name.equals(sectionFilter, ignoreCase = true)
                    )
                // A section over 80 runnables that was not asked for collapses to its groups; at
                // exactly 80 every task is listed. For example, 120 tasks under two groups print
                // as "a (70), b (50)".
                if (!wantsThisSection && runnables.size > 80) {
                    lines += "- ${section.name} (${runnables.size}, listed by group; call read_builds with section `${section.id.substringAfterLast(':')}` for every one): ${section.children.joinToString { describeGroup(it) }}"
                    continue
                }
                lines += "- ${section.name} (${runnables.size}):"
                runnables.forEach { node ->
                    val command = describeNode(node)
                    // A disabled task is still listed, with its reason appended.
                    val waiting = node.disabledReason?.let { " (cannot start yet: $it)" } ?: ""
                    lines += "  - ${node.name}: `$command`$waiting"
                }
            }
            // The last-build line appears only when the project has build information.
            if (build != null) {
                lines += ""
                lines += "Last build in the app: ${describeState(build.state, build.errors, build.warnings)}."
            }
            lines += ""
            lines += "In the app: open the ${project.label} panel from the right bar (its build tool's icon; Build tools lists every one)."
            lines += "- Status tab: what it runs on and what it is missing, each with a Fix button; Build runs the check above, its problems listed in Problems (\u2318\u21e7M); Sync reads the build files again."
            if (tasksRoot.isNotEmpty()) {
                lines += "- ${tasksRoot.joinToString(", ") { describeTab(it) }}: double-click a row (or select it and press Run in the panel's toolbar) to run it in the Run panel, its log live; right-click it to save it as a runner."
            }
            return lines.joinToString("\n")
        }

        /**
         * Walks depth-first, a parent before its descendants; a node counts when it has a run
         * configuration or a run id, even if it also has children.
         */
        private fun collectRunnables(nodes: List<BuildPanelNodeResponse>): List<BuildPanelNodeResponse> =
            nodes.flatMap { child ->
                val self = child.takeIf { it.runConfiguration != null || it.runId != null }
                listOfNotNull(self) + collectRunnables(child.children)
            }

        /**
         * Uses the configuration's command line when non-blank, otherwise the node's description,
         * and finally its name.
         */
        private fun describeNode(node: BuildPanelNodeResponse): String =
            node.runConfiguration?.let { RunConfigHelper.commandLine(it)?.takeIf(String::isNotBlank) }
                ?: node.description
                ?: node.name

        /**
         * Any state not listed, including an empty one, reads as "not built yet"; counts are shown
         * only when above zero.
         */
        private fun describeState(state: String, errors: Int, warnings: Int): String = when (state) {
            "passed" -> if (warnings > 0) "passed with $warnings warnings" else "passed"
            "failed" -> if (errors > 0) "failed with $errors errors (Problems lists them)" else "failed"
            "installing", "building", "waiting" -> "running now"
            else -> "not built yet"
        }

        /**
         * The count includes the group node itself when it is runnable, so it matches how
         * collectRunnables counted the whole section.
         */
        private fun describeGroup(node: BuildPanelNodeResponse): String =
            "${node.name} (${collectRunnables(listOf(node)).size})"

        private fun describeTab(node: BuildPanelNodeResponse): String = "${node.name} tab"
    }

}

/**
 * Trimmed; a missing key, a JSON null or a blank string all come back as null.
 */
private fun JsonNode.readArgument(name: String): String? =
    get(name)?.takeUnless { it.isNull }?.asString()?.trim()?.ifBlank { null }
