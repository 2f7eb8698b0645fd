/*
 * Answers an agent's question about one file's place in a Bazel build from the workspace's index,
 * without running Bazel. execute reads the `path` argument, opens the workspace that holds it
 * through LabelResolver, and asks that workspace for a file response. It rejects a path that no
 * target lists unless the path is one of the lookup's BUILD files. The companion formatter turns
 * the response into lines of text, while execute builds a one-line summary from the same
 * response's `how` field.
 */
package app.build

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.BazelFileResponse
import com.altatix.client.response.BazelTargetRefResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path

/**
 * What a file is to the build, as the workspace's index has it.
 *
 * What comes back is the rule a file is listed on, the BUILD file of the package it sits in,
 * the tests that exercise it and the reach of a change to it, given as text.
 */
internal class BazelFileTool(
    private val workspaceSupplier: () -> BazelWorkspace,
    private val rootSupplier: () -> Path?,
    private val folderFiles: suspend () -> List<String>,
) : AgentTool {
    override val name = "bazel_file"

    override val title = "Reading a file's Bazel targets"

    override val description =
        "What a file is to the Bazel build, from the workspace's index (nothing is run): which " +
            "targets own it (list it in srcs, hdrs, data…), its package and BUILD file, the tests " +
            "that exercise it, and how many targets a change to it reaches. Call it when asked " +
            "which target or BUILD rule a file belongs to, who owns it, or what to test after " +
            "editing it. Give `path`, relative to the open folder."

    /**
     * `path` is the only property and is required, so a call without it fails in execute before
     * any lookup.
     */
    override val inputSchema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, by its path relative to the open folder (`services/shop/lib/price.h`).")
            .required("path")
            .build()

    override val effect = ToolEffect.READ

    /**
     * Errors about the input surface as ToolInputException, both for a missing `path` and for
     * failures inside the workspace lookup.
     */
    override suspend fun execute(call: ToolCall): ToolResult {
        val path =
            BazelMessages.readString(call.arguments, "path")
                ?: throw ToolInputException("Give `path`: the file, relative to the open folder.")
        val lookup =
            LabelResolver.openForFile(workspaceSupplier, rootSupplier, folderFiles, path)
        // The path is made relative to the lookup's root. This relative form is what the workspace
        // is queried with, what the unlisted check compares against `buildFiles`, and what the
        // summary is built from.
        val relative = LabelResolver.toRelativePath(lookup.root, path)
        val response =
            try {
                lookup.workspace.file(
                    lookup.root,
                    lookup.buildFiles,
                    lookup.workspaceName,
                    relative,
                )
            } catch (failure: ToolException) {
                // Only the message is kept. The workspace failure is reported as a problem with
                // the given input.
                throw ToolInputException(failure.message)
            }
        // An "unlisted" answer is an error only when the path is also absent from the lookup's
        // BUILD files. An unlisted path found there still gets the "no target lists it" outcome
        // below.
        if (response.how == "unlisted" && relative !in lookup.buildFiles) {
            throw ToolInputException(
                "No file `$relative` is in this folder, and no target lists it.",
            )
        }
        // The summary keys on the same `how` values as the formatter. For "source" it gives a
        // pluralized count of owners followed by one of tests.
        val outcome =
            when (response.how) {
                "source" -> {
                    BazelMessages.pluralize(response.owners.size, "target") + ", " +
                        BazelMessages.pluralize(response.testCount, "test")
                }

                "package" -> "BUILD file of ${response.pkg}"
                "everything" -> "can change any target"
                else -> "no target lists it"
            }
        // The summary starts with the last path segment, so `services/shop/lib/price.h` becomes
        // "price.h · " followed by the outcome.
        return ToolResult.of(
            BazelFileFormatter.format(response),
            listOf(ToolOutput("summary", "${relative.substringAfterLast('/')} · $outcome")),
        )
    }

    private companion object BazelFileFormatter {
        /**
         * Lines are built in a fixed order: what the file is, its package, the owners, the tests,
         * the reach and the test command. Early returns cut the list short depending on `how` and
         * `affected`.
         */
        fun format(response: BazelFileResponse): String {
            val projectId = response.project
            // A null project means the path lies in no workspace of the folder, and the answer is
            // this single line.
            if (projectId == null) {
                return "`${response.path}` is in no Bazel workspace of this folder."
            }
            // The decoded workspace is used both to quote its name and to build the test command
            // at the end.
            val workspace = BazelWorkspace.WorkspaceCodec.decodeWorkspace(projectId)
            val inWorkspace = "Bazel workspace ${BazelMessages.quoteLabel(workspace)}"
            // This hint is reused in the overflow text of both previews and in the reach line, so
            // each one points at bazel_affected for the same file.
            val reach = "call bazel_affected with files [\"${response.path}\"]"
            val whatItIs =
                when (response.how) {
                    "source" ->
                        "is a source file in $inWorkspace: " +
                            "${BazelMessages.pluralize(response.owners.size, "target")} " +
                            "${if (response.owners.size == 1) "lists" else "list"} it."

                    "package" ->
                        "is the BUILD file of package `${response.pkg}` in $inWorkspace: a change " +
                            "to it may change any target of the package."

                    "everything" ->
                        "is a file every target of $inWorkspace may depend on " +
                            "(a .bzl, MODULE.bazel, WORKSPACE, .bazelrc or .bazelversion): a change " +
                            "to it can change any target."

                    else -> "is in $inWorkspace, and no target lists it: a change to it affects nothing Bazel builds."
                }
            val lines =
                mutableListOf(
                    "`${response.path}` $whatItIs ${BazelMessages.describeSource(
                        response.source,
                        response.partial,
                    )}",
                )
            val pkg = response.pkg
            // The BUILD file's path is appended in parentheses only when the response carries one.
            lines +=
                if (pkg == null) {
                    "Package: none (no BUILD file is in its folder or above it)"
                } else {
                    "Package: $pkg${response.build?.let { " ($it)" } ?: ""}"
                }
            // For "everything", the answer stops after the package line, with no owners, tests or
            // reach.
            if (response.how == "everything") return lines.joinToString("\n")
            // Only source files have owners to list. Entries beyond the preview are pointed to
            // bazel_affected's `direct` list.
            if (response.how == "source") {
                lines +=
                    BazelMessages.listPreview(
                        title = "Listed by",
                        items = response.owners.map(BazelMessages::describeTargetRef),
                        more = { "$reach, list `direct` and from $it" },
                    )
            }
            // With nothing affected, the answer ends here, so no test list, reach line or command
            // is added.
            if (response.affected == 0) return lines.joinToString("\n")
            lines +=
                BazelMessages.listPreview(
                    title = "Tests that exercise it",
                    items = response.tests.map(BazelMessages::describeTargetRef),
                    count = response.testCount,
                    more = { "$reach, list `tests` and from $it" },
                )
            lines +=
                "A change to it reaches " +
                "${BazelMessages.pluralize(response.affected, "target")}: $reach to list them."
            val labels = response.tests.map(BazelTargetRefResponse::label)
            val run =
                BazelMessages.describeCommand(
                    "test",
                    if (labels.size == response.testCount) labels else emptyList(),
                    workspace,
                )
            // No run line is added when describeCommand returns null.
            if (run != null) lines += "To run those tests: $run."
            return lines.joinToString("\n")
        }
    }
}
