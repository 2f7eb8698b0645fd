/*
 * Reads `from`, `to` and the optional `workspace` and `limit` from a tool call, resolves both
 * labels through one LabelResolver, and asks that resolver's workspace for dependency paths. When
 * none come back, it makes a second query in the opposite direction, only to learn whether a
 * reverse path exists. The companion's describe turns the response into numbered path lines plus
 * one declaration line per distinct target, and execute adds a one-line summary output. Failures
 * from either query are rethrown as input errors carrying the same message.
 */
package app.build

import app.build.BazelMessages.describeSource
import app.build.BazelMessages.describeTargetRef
import app.build.BazelMessages.quoteLabel
import app.build.BazelMessages.readPositiveInt
import app.build.BazelMessages.readString
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.BazelPathsResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path

/**
 * Answers "why does A need B?" from the index, like `bazel query somepath/allpaths`,
 * without running Bazel: every dependency path from the depending target to the dependency, shortest
 * first, each step showing the attribute that links it to the next target, with the BUILD line of
 * every target along the way.
 */
class BazelPathsTool(
    private val workspaceProvider: () -> BazelWorkspace,
    private val workspaceFolder: () -> Path?,
    private val folderFiles: suspend () -> List<String>,
) : AgentTool {
    override val name = "bazel_paths"

    override val title = "Tracing a Bazel dependency"

    override val description =
        "Why one Bazel target depends on another, from the workspace's index (nothing is run): every dependency path from `from` to `to`, " +
            "shortest first, with the attribute (deps, data, srcs…) on each step and the BUILD line of each target on the way; like " +
            "`bazel query somepath/allpaths`, without running Bazel. Call it when asked why a target needs, pulls in or links another, or " +
            "how a dependency gets in. Give `from` and `to` as labels; `workspace` only when the folder has several Bazel workspaces; " +
            "`limit` for more paths than the 20 shortest."

    override val inputSchema =
        JsonObjectSchema.builder()
            .addStringProperty("from", "The target that needs the other: `//package:name`.")
            .addStringProperty("to", "The target it needs: `//package:name`.")
            .addStringProperty(
                "workspace",
                "The Bazel workspace, by its folder relative to the open folder (`.` for the top). Only when the folder has several.",
            )
            .addIntegerProperty("limit", "How many paths to list, shortest first: 20 when left out, 200 at most.")
            .required("from", "to")
            .build()

    override val effect = ToolEffect.READ

    override suspend fun execute(call: ToolCall): ToolResult {
        val fromInput = readString(call.arguments, "from") ?: throw ToolInputException("Give `from`: the target that needs the other, as `//package:name`.")
        val toInput = readString(call.arguments, "to") ?: throw ToolInputException("Give `to`: the target it needs, as `//package:name`.")
        // The resolver is built before either label is resolved, so both labels are read against
        // the workspace chosen by the optional `workspace` argument, and both queries reuse its
        // root, build files and workspace name.
        val resolver = LabelResolver.create(workspaceProvider, workspaceFolder, folderFiles, readString(call.arguments, "workspace"))
        val from = resolver.resolveLabel(fromInput)
        val to = resolver.resolveLabel(toInput)
        // A missing `limit` gives 20, and larger values are cut to 200, so 500 becomes 200.
        val limit = (readPositiveInt(call.arguments, "limit") ?: 20).coerceAtMost(200)

        val response =
            try {
                resolver.workspace.paths(resolver.root, resolver.buildFiles, resolver.workspaceName, from, to, limit)
            } catch (e: ToolException) {
                // Any ToolException from the query reaches the caller as a ToolInputException with
                // the same message.
                throw ToolInputException(e.message)
            }
        // With no path found, look whether the dependency runs the other way round.
        val reverse =
            if (response.total == 0L) {
                try {
                    // Only the total is used here, so a limit of 1 keeps the swapped query small;
                    // swapping the arguments asks whether `to` reaches `from`.
                    resolver.workspace.paths(resolver.root, resolver.buildFiles, resolver.workspaceName, to, from, 1).total
                } catch (e: ToolException) {
                    throw ToolInputException(e.message)
                }
            } else {
                0L
            }

        // The wording matches the count built in describe: total 0 gives "no path", total 1 gives
        // "1 path", and total 3 with atLeast set gives "at least 3 paths".
        val found = if (response.total == 0L) "no path" else "${if (response.atLeast) "at least " else ""}${response.total} ${if (response.total == 1L) "path" else "paths"}"
        return ToolResult.of(
            describe(response, resolver.folder, reverseTotal = reverse),
            listOf(ToolOutput("summary", "$from → $to · $found")),
        )
    }

    companion object {
        fun describe(
            response: BazelPathsResponse,
            folder: String,
            reverseTotal: Long,
        ): String {
            val workspace = "Bazel workspace ${quoteLabel(folder)}"
            val source = describeSource(response.source, response.partial)
            // The no-path case is checked before from == to, so a query from a target to itself
            // that returns total 0 reads "does not need" rather than "is the target itself".
            if (response.total == 0L) {
                val reverse =
                    if (reverseTotal > 0) {
                        "\nThe other way round, `${response.to}` needs `${response.from}`: call bazel_paths with `from` and `to` swapped."
                    } else {
                        ""
                    }
                return "`${response.from}` does not need `${response.to}` in $workspace: no path leads from one to the other. $source$reverse"
            }
            if (response.from == response.to) {
                return "`${response.from}` is the target itself in $workspace: there is no path to explain. $source"
            }

            val count = "${if (response.atLeast) "at least " else ""}${response.total} ${if (response.total == 1L) "path" else "paths"}"
            // For example, total 35 with 20 paths returned adds ", the 20 shortest listed".
            val shown = if (response.paths.size < response.total) ", the ${response.paths.size} shortest listed" else ""
            val lines = mutableListOf("`${response.from}` needs `${response.to}` through $count in $workspace$shown. $source")

            response.paths.forEachIndexed { i, path ->
                lines += "${i + 1}. " + path.joinToString(" → ") { step -> step.label + (step.attribute?.let { " ($it)" } ?: "") }
            }
            if (response.paths.size < response.total) {
                val more = response.total - response.paths.size
                // Below 200 listed paths, raising `limit` can still show more; at 200 the cap is
                // reached, so the hint points to asking from an intermediate target instead. With
                // total 35 and 20 listed, the line reads "(15 more, none shorter: …)".
                val hint = if (response.paths.size < 200) "call bazel_paths with `limit` (up to 200) for more of them" else "ask from a target on the way to follow one of them"
                lines += "(${if (response.atLeast) "at least " else ""}$more more, none shorter: $hint)"
            }

            lines += "Declared at:"
            // A target shared by several paths is described once, keyed on its label, in the order
            // it first appears along the listed paths.
            response.paths
                .flatten()
                .distinctBy { it.label }
                // The attribute and through are cleared before the target is described.
                .forEach { lines += "- ${describeTargetRef(it.copy(attribute = null, through = null))}" }
            return lines.joinToString("\n")
        }
    }
}
