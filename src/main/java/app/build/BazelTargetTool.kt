/*
 * An agent tool that looks up one Bazel target and renders it as text, either as a whole card or
 * as one list read a page at a time. `execute` reads the arguments and builds a `LabelResolver`
 * from the three providers and the optional workspace. It resolves the label, then fetches the
 * target from the workspace. Without `list` it returns `describe`; with `list` it loads the index,
 * builds that list's items and pages them through `describeList`. The companion's `listLabels`
 * keys feed the schema text, the check on `list` and every list heading.
 */
package app.build

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.BazelTargetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path

/**
 * What a Bazel target is, from the workspace's index (nothing is run): its rule kind, the BUILD line that declares it
 * and the macro that made it, its tags and visibility, its source files by attribute, what it depends on by attribute
 * (deps, data, srcs…), its dependencies outside the workspace, what depends on it (reverse deps), how many targets it
 * reaches and reach it, and the tests that exercise it.
 */
class BazelTargetTool(
    private val workspaceProvider: () -> BazelWorkspace,
    private val workspaceFolder: () -> Path?,
    private val folderFiles: suspend () -> List<String>,
) : AgentTool {
    override val name = "bazel_target"

    override val title = "Reading a Bazel target"

    override val description =
        "What a Bazel target is, from the workspace's index (nothing is run): its rule kind, the BUILD line that " +
            "declares it and the macro that made it, its tags and visibility, its source files by attribute, what it " +
            "depends on by attribute (deps, data, srcs…), its dependencies outside the workspace, what depends on it " +
            "(reverse deps), how many targets it reaches and reach it, and the tests that exercise it. Call it when " +
            "asked what a target or label is or does, what it depends on, who uses it, or which tests cover it. Give " +
            "`label` (`//lib:cart`); `workspace` only when the folder has several Bazel workspaces; `list` with `from` " +
            "to read one long list on."

    /**
     * Only `label` is required. The `list` description is built from `listKeys`, so it names
     * exactly the keys that `execute` accepts.
     */
    override val inputSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "label",
                "The target's label: `//package:name` (`//lib:cart`; `//lib` for `//lib:lib`).",
            ).addStringProperty(
                "workspace",
                "The Bazel workspace, by its folder relative to the open folder " +
                    "(`.` for the top). Only when the folder has several.",
            ).addStringProperty(
                "list",
                "One list to read on instead of the whole card: " +
                    listKeys.joinToString { "`$it`" } +
                    ".",
            ).addIntegerProperty(
                "from",
                "With `list`: the number of the first item to show (1 the first).",
            ).required("label")
            .build()

    override val effect = ToolEffect.READ

    override suspend fun execute(call: ToolCall): ToolResult {
        // A missing label fails here as an input error, before any resolver or workspace work
        // starts.
        val label = BazelMessages.readString(call.arguments, "label") ?: throw ToolInputException("Give `label`: the target, as `//package:name`.")
        // The `workspace` argument is passed through as read and may be null when not given.
        val resolver = LabelResolver.create(workspaceProvider, workspaceFolder, folderFiles, BazelMessages.readString(call.arguments, "workspace"))
        val resolved = resolver.resolveLabel(label)
        // Any `ToolException` from the lookup is rethrown as a `ToolInputException` carrying the
        // same message.
        val target =
            try {
                resolver.workspace.target(resolver.root, resolver.buildFiles, resolver.workspaceName, resolved)
            } catch (ex: ToolException) {
                throw ToolInputException(ex.message)
            }
        val list = BazelMessages.readString(call.arguments, "list")
        // Without `list` the whole card is returned, with a summary such as "//lib:cart ·
        // cc_library".
        if (list == null) {
            return ToolResult.of(describe(target), listOf(ToolOutput("summary", "${target.label} · ${target.kind}")))
        }
        // The index is loaded for every list, though only `tests`, `reaches` and `reached_by` read
        // it; the other lists come straight from the target.
        val index = resolver.loadIndex()
        // Each key maps to the full list; for example `needs` turns every direct dependency ref
        // into one line through `describeTargetRef`. A key outside `listKeys` is rejected, and the
        // error message names every valid key.
        val items: List<String> =
            when (list) {
                "files" -> sourceLines(target)
                "needs" -> target.needs.map { BazelMessages.describeTargetRef(it) }
                "outside" -> target.outside.map { BazelMessages.describeTargetRef(it) }
                "needed_by" -> target.neededBy.map { BazelMessages.describeTargetRef(it) }
                "tests" -> index.transitiveTestDependents(target.label).map { resolver.describeTarget(index, it) }
                "reaches" -> index.transitiveDependencies(target.label).map { resolver.describeTarget(index, it) }
                "reached_by" -> index.transitiveDependents(target.label).map { resolver.describeTarget(index, it) }
                "outputs" -> target.outputs
                else -> throw ToolInputException("No list is \"$list\". The lists: ${listKeys.joinToString { "`$it`" }}.")
            }
        // `from` is 1-based and falls back to 1 when not given.
        val from = BazelMessages.readPositiveInt(call.arguments, "from") ?: 1
        val text = describeList(target, list, items, from)
        // The count in the summary is the whole list's size, not the page's. A target with 350
        // reached targets gives "//lib:cart · everything it reaches, nearest first (350)" even
        // though one page shows at most 200.
        return ToolResult.of(text, listOf(ToolOutput("summary", "${target.label} · ${listLabels.getValue(list).lowercase()} (${items.size})")))
    }

    companion object {
        /** The lists a target is read on, one at a time, with the label each list carries. None is the whole card. */
        private val listLabels: Map<String, String> =
            linkedMapOf(
                "files" to "Files",
                "needs" to "Needs",
                "outside" to "Needs outside the workspace",
                "needed_by" to "Needed by",
                "tests" to "Tests that exercise it",
                "reaches" to "Everything it reaches, nearest first",
                "reached_by" to "Everything that reaches it, nearest first",
                "outputs" to "Makes",
            )

        private val listKeys = listLabels.keys.toList()

        /**
         * The whole card: the headline, where the target is declared, its tags, visibility and marks, a preview of
         * each list and how many targets it reaches and reach it.
         */
        fun describe(target: BazelTargetResponse): String =
            buildList {
                add(headline(target))
                val declaredAt = (target.file?.let { "Declared at $it${target.line?.let { line -> ":$line" } ?: ""}" })
                val viaMacro = target.macro?.let { "made by the macro `$it`" }
                (listOfNotNull(declaredAt, viaMacro)).takeIf { it.isNotEmpty() }?.let {
                    // The clauses are joined and the first letter is uppercased, so a macro alone
                    // still starts the sentence: "Made by the macro `x`."
                    add("${it.joinToString(", ").replaceFirstChar { first -> first.uppercase() }}.")
                }
                if (target.tags.isNotEmpty()) add("Tags: ${target.tags.joinToString()}")
                if (target.visibility.isNotEmpty()) add("Visibility: ${target.visibility.joinToString()}")
                // Three marks can appear here: test only, flaky and size. The line is added only
                // when at least one applies.
                listOfNotNull(
                    "test only".takeIf { target.testOnly },
                    "flaky".takeIf { target.flaky },
                    target.size?.let { "size $it" },
                ).takeIf { it.isNotEmpty() }?.let { add("Marked: ${it.joinToString()}") }
                // The files, needs and needed-by previews are always added, even when empty. The
                // outside and outputs previews below are added only when they have items.
                addAll(
                    BazelMessages.listPreview(listLabels.getValue("files"), sourceLines(target)) { callHintFor("files", it) },
                )
                addAll(
                    BazelMessages.listPreview(listLabels.getValue("needs"), target.needs.map { BazelMessages.describeTargetRef(it) }) {
                        callHintFor("needs", it)
                    },
                )
                if (target.outside.isNotEmpty()) {
                    addAll(
                        BazelMessages.listPreview(listLabels.getValue("outside"), target.outside.map { BazelMessages.describeTargetRef(it) }) {
                            callHintFor("outside", it)
                        },
                    )
                }
                addAll(
                    BazelMessages.listPreview(listLabels.getValue("needed_by"), target.neededBy.map { BazelMessages.describeTargetRef(it) }) {
                        callHintFor("needed_by", it)
                    },
                )
                // The totals come from the target's own counters, not from list sizes. A count of
                // exactly 1 takes the singular verb "reaches".
                add(
                    "It reaches ${BazelMessages.pluralize(target.dependencies, "target")} in all (list `reaches`); " +
                        "${BazelMessages.pluralize(target.dependents, "target")} " +
                        "${if (target.dependents == 1) "reaches" else "reach"} it (list `reached_by`).",
                )
                // `testCount` is passed as the count, separately from the test refs that are
                // listed.
                addAll(
                    BazelMessages.listPreview(
                        listLabels.getValue("tests"),
                        target.tests.map { BazelMessages.describeTargetRef(it) },
                        count = target.testCount,
                    ) { callHintFor("tests", it) },
                )
                if (target.outputs.isNotEmpty()) {
                    addAll(
                        BazelMessages.listPreview(listLabels.getValue("outputs"), target.outputs) { callHintFor("outputs", it) },
                    )
                }
                // The command is built with `build` as the default verb. When `describeCommand`
                // returns null, no command line is added.
                BazelMessages.describeCommand(target.verb ?: "build", listOf(target.label), BazelWorkspace.WorkspaceCodec.decodeWorkspace(target.project))
                    ?.let { add("To ${target.verb} it: $it.") }
            }.joinToString("\n")

        /** One whole list, read on with `list`, from `from`, at most 200 items. */
        fun describeList(
            target: BazelTargetResponse,
            list: String,
            items: List<String>,
            from: Int,
        ): String =
            buildList {
                // After the headline comes one page of up to 200 items, starting at item `from`,
                // with a hint that names the same list for reading further.
                add(headline(target))
                addAll(
                    BazelMessages.listPreview(
                        listLabels.getValue(list),
                        items,
                        from = from,
                        limit = 200,
                    ) { listHint(list, it) },
                )
            }.joinToString("\n")

        /**
         * The workspace comes from decoding `target.project`. `describeSource` appends a note
         * built from the target's source and `partial` flag.
         */
        private fun headline(target: BazelTargetResponse): String =
            "`${target.label}` (${target.kind}) in Bazel workspace ${BazelMessages.quoteLabel(BazelWorkspace.WorkspaceCodec.decodeWorkspace(target.project))}. " +
                BazelMessages.describeSource(target.source, target.partial)

        /** One line per source file, with the attribute it is listed under. */
        private fun sourceLines(target: BazelTargetResponse): List<String> =
            target.sources.map { "${it.path} (${it.attribute}${if (it.exists) "" else ", not in the folder"})" }

        /**
         * Used by the card previews. It produces the same wording as `listHint`, which the paged
         * list uses.
         */
        private fun callHintFor(list: String, from: Int): String = "call bazel_target with list `$list` and from $from"

        private fun listHint(list: String, from: Int): String = "call bazel_target with list `$list` and from $from"
    }
}
