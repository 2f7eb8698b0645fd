package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/**
 * Builds the `just` recipe list for a project's build-panel node.
 *
 * Each recipe becomes a leaf running `just <recipe>` — and a recipe that needs an argument
 * carries the signature on its row, so the panel shows `just release <version>` instead of a
 * button that errors.
 */
object JustPanel {

    // Matched against lowercased top-level file names, so `Justfile` counts too.
    private val justfileNames = setOf("justfile", ".justfile")

    /** The paths a justfile may have in [project]. */
    fun justfilePaths(project: PanelProject): List<String> =
        listOf("justfile", "Justfile", ".justfile").map { ProjectFiles.join(project.dir, it) }

    /** The project's top-level justfile; the first by name when there are several. */
    fun findJustfile(project: PanelProject, files: ProjectFiles): String? =
        files.listFiles(project.dir)
            .filter { '/' !in it && it.lowercase() in justfileNames }
            .minOrNull()
            ?.let { ProjectFiles.join(project.dir, it) }

    /** The `just` group for [project], or null when it has no justfile with recipes. */
    fun buildJustNode(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        val path = findJustfile(project, files) ?: return null
        val source = files.readText(path) ?: return null
        // Any failure, whether running `just` or decoding its output, counts as no recipes. For
        // duplicate names, the first recipe is kept.
        val recipes = runCatching { JustDump.decode(dump(files, path), source) }
            .getOrDefault(emptyList())
            .distinctBy { it.name }
        // A justfile with no recipes gets no group at all rather than an empty one.
        if (recipes.isEmpty()) return null

        val leaves = recipes.map { recipe ->
            // A recipe with required parameters cannot run bare, so it gets no run configuration
            // and shows the command it needs instead.
            val signature = recipe.required.takeIf { it.isNotEmpty() }
            // For example, a recipe "release" with required ["version"] gives "just release
            // <version>", and one with ["env", "tag"] gives "just deploy <env> <tag>".
            val command = signature?.joinToString(prefix = "just ${recipe.name} ", separator = " ") { "<$it>" }
            // Ids are unique because recipes were made distinct by name.
            val id = "just:${recipe.name}"
            BuildPanelNodeResponse(
                id = id,
                name = recipe.name,
                kind = "task",
                description = command ?: recipe.note ?: recipe.recipe.firstOrNull(),
                runConfiguration = if (command == null) {
                    RunConfigHelper.createRunConfiguration(
                        name = "${project.name}: just ${recipe.name}",
                        cwd = project.dir,
                        command = listOf("just", recipe.name),
                        kind = "just",
                    )
                } else {
                    // Leaving the run configuration out keeps a button from running `just` without
                    // the required arguments.
                    null
                },
                file = path,
                line = recipe.line,
            )
        }

        // The label is the file name as found, such as "Justfile". The description reads "1
        // recipe" or, for example, "3 recipes".
        return BuildPanelNodeResponse(
            id = "just",
            name = path.substringAfterLast('/'),
            kind = "group",
            description = "${recipes.size} recipe${if (recipes.size == 1) "" else "s"}",
            children = leaves,
            file = path,
        )
    }

    /** What `just --dump --dump-format json` prints for the justfile at [path]. */
    private fun dump(files: ProjectFiles, path: String): String {
        val justfile = files.root().resolve(path)
        val spec = ProcessSpec(listOf("just", "--justfile", justfile.toString(), "--dump", "--dump-format", "json", "--unstable"), justfile.parent)
        return runBlocking { LocalProcessRunner().run(spec, 30.seconds) }.output
    }
}
