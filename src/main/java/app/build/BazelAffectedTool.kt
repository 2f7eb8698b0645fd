/*
 * Answers an agent's question about what a change affects in a Bazel workspace. It resolves the
 * workspace, takes the changed files from the call or from Git, asks the workspace for the
 * affected files, targets and tests, and turns the response into text. Without `list` the reply is
 * a full summary built by summarize. With `list` the reply is the counts line plus one page of
 * that list, built by render. Each reply also carries a one-line "summary" output for display.
 */
package app.build

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.BazelAffectedResponse
import com.altatix.client.response.BazelChangedFileResponse
import com.altatix.compiler.bazel.BazelAffected
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * What a change affects in a Bazel workspace, read from the workspace index: the changed files
 * with how each counts, the targets touched directly, the targets that depend on them and the
 * tests to run. The changed files are the ones given in `files`, or else what Git says changed
 * since `base` (the last commit when it is left out).
 *
 * With `list`, one of those lists is read on from the item `from`.
 */
class BazelAffectedTool(
    private val workspaceProvider: () -> BazelWorkspace,
    private val folderProvider: () -> Path?,
    private val folderFiles: suspend () -> List<String>,
) : AgentTool {
    override val name = "bazel_affected"
    override val title = "Reading what a change affects in Bazel"
    override val description = "What a change affects in a Bazel workspace, from its index " +
        "(nothing is run): each changed file with how it counts (a source of which " +
        "targets, a BUILD file, a file that can change any target), the targets " +
        "touched directly, every target that depends on those (reverse deps, rdeps), " +
        "and the tests to run with their `bazel test` command. Call it when asked " +
        "what a change, a diff or a branch affects or breaks in the build, or which " +
        "targets and tests to run for it. Give `files` (paths relative to the open " +
        "folder), or leave them out for what Git says changed since `base` (the last " +
        "commit when left out); `workspace` only when the folder has several Bazel " +
        "workspaces; `list` with `from` to read one long list on."

    /**
     * No property is marked required, so every argument may be left out; `list` and `from` are
     * only read when a `list` is given.
     */
    override val inputSchema = JsonObjectSchema.builder()
        .addProperty(
            "files",
            JsonArraySchema.builder()
                .description(
                    "The changed files, each by its path relative to the open folder. " +
                        "Left out: what Git says changed.",
                )
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .addStringProperty(
            "base",
            "With no `files`: the branch, tag or commit to compare the working tree " +
                "with (`main`, `HEAD~3`). The last commit when left out.",
        )
        .addStringProperty(
            "workspace",
            "The Bazel workspace, by its folder relative to the open folder (`.` for " +
                "the top). Only when the folder has several.",
        )
        .addStringProperty(
            "list",
            "One list to read on instead of the whole answer: " +
                listNames.joinToString { "`$it`" } + ".",
        )
        .addIntegerProperty(
            "from",
            "With `list`: the number of the first item to show (1 the first).",
        )
        .build()

    override val effect = ToolEffect.READ

    /**
     * The workspace is resolved first because every later step needs its root, folder and build
     * files. Bad input is reported as ToolInputException at each stage.
     */
    override suspend fun execute(call: ToolCall): ToolResult {
        val workspace = LabelResolver.create(
            workspaceProvider,
            folderProvider,
            folderFiles,
            BazelMessages.readString(call.arguments, "workspace"),
        )
        // Paths from `files` are made relative to the workspace root and de-duplicated, so
        // ["a.kt", "a.kt"] counts once. An empty array turns into null, which sends the call down
        // the Git path exactly as if `files` were left out.
        val given = BazelMessages.readStringList(call.arguments, "files")
            ?.map { LabelResolver.toRelativePath(workspace.root, it) }
            ?.distinct()
            ?.takeIf { it.isNotEmpty() }
        val base = BazelMessages.readString(call.arguments, "base")
        // A null from ChangedFiles means there is nothing to compare: either no Git repository (no
        // `base`) or an unknown `base`. The Git read blocks, so it runs on the IO dispatcher and
        // is interrupted when the call is cancelled.
        val changed = given
            ?: runInterruptible(Dispatchers.IO) { ChangedFiles.changedFiles(workspace.root, workspace.folder, base) }
            ?: throw ToolInputException(
                if (base == null) "This folder is not in a Git repository, so there is no change to read. Give `files`."
                else "Git has no `$base` to compare with here.",
            )
        // These phrases are inserted into the reply's sentences. summarize and describeCounts also
        // compare basis with the exact text "given", so rewording that branch would change which
        // files are listed and how.
        val basis = when {
            given != null -> "given"
            base == null -> "changed since the last commit"
            else -> "changed since `$base`"
        }
        // A ToolException from the affected query is re-raised with the same message, so it
        // reaches the caller as an input problem.
        val affected = try {
            workspace.workspace.affected(workspace.root, workspace.buildFiles, workspace.workspaceName, changed)
        } catch (error: ToolException) {
            throw ToolInputException(error.message)
        }
        // These are the changed paths for which relativeTo gives null against the workspace
        // folder. Only their number or names are reported; they take no part in the affected
        // query.
        val outside = changed.filter { BazelWorkspace.relativeTo(workspace.folder, it) == null }
        val counts = BazelMessages.pluralize(affected.targetCount, "target") + ", " +
            BazelMessages.pluralize(affected.testCount, "test")
        // With no `list` the reply is the whole summary and `from` is ignored. The display summary
        // is just the target and test counts.
        val list = BazelMessages.readString(call.arguments, "list")
            ?: return ToolResult.of(
                summarize(affected, basis, outside),
                listOf(ToolOutput("summary", counts)),
            )
        // `files` and `direct` come from the response already in hand. `targets` and `tests` are
        // rebuilt from the loaded index through affectedTargets, since summarize treats
        // targetCount and testCount as totals that the response lists may fall short of.
        val names = when (list) {
            "files" -> affected.files.map { describeFile(it) }
            "direct" -> affected.direct.map(BazelMessages::describeTargetRef)
            "targets", "tests" -> affectedTargets(workspace, changed, list == "tests")
            else -> throw ToolInputException(
                "No list is \"$list\". The lists: " + listNames.joinToString { "`$it`" } + ".",
            )
        }
        // `from` is one-based and defaults to 1, the first item.
        val from = BazelMessages.readPositiveInt(call.arguments, "from") ?: 1
        // The display summary names the list with its full length, as in "Tests to run (12)",
        // whatever page is shown.
        return ToolResult.of(
            render(affected, basis, outside.size, list, names, from),
            listOf(ToolOutput("summary", listLabels.getValue(list) + " (${names.size})")),
        )
    }

    /** The targets (or the tests) that the changed files affect, each described by the workspace. */
    private suspend fun affectedTargets(
        workspace: LabelResolver,
        changed: List<String>,
        tests: Boolean,
    ): List<String> {
        // Changed paths that are not inside the workspace folder are dropped by mapNotNull before
        // the index query, the same test that filled `outside` in execute.
        val index = workspace.loadIndex()
        val relative = changed.mapNotNull { BazelWorkspace.relativeTo(workspace.folder, it) }
        val affected: BazelAffected = index.affected(relative)
        // Each label is then described against the same index that produced it.
        val labels = if (tests) affected.tests else affected.targets
        return labels.map { workspace.describeTarget(index, it) }
    }

    companion object {
        /** The lists that `list` can name, with their titles. */
        private val listLabels = linkedMapOf(
            "files" to "Changed files",
            "direct" to "Touched directly",
            "targets" to "Affected targets, nearest first",
            "tests" to "Tests to run",
        )

        private val listNames = listLabels.keys.toList()

        /**
         * The whole answer: the counts, the changed files, the files left out, the targets
         * touched directly, the affected targets and the tests with the command that runs them.
         */
        fun summarize(
            affected: BazelAffectedResponse,
            basis: String,
            outside: List<String>,
        ): String {
            val project = BazelWorkspace.decodeWorkspace(affected.project)
            // The counts line always comes first. The checks below stop early once there is
            // nothing further to show.
            val head = mutableListOf(describeCounts(affected, basis, outside.size))
            // With no changed file in the workspace and none outside it, the reply is only the
            // counts line.
            if (affected.files.isEmpty() && outside.isEmpty()) return head.single()
            if (affected.files.isNotEmpty()) {
                head.addAll(
                    BazelMessages.listPreview(
                        listLabels.getValue("files"), affected.files.map { describeFile(it) },
                    ) { from -> recallHint("files", from) },
                )
            }
            // Outside files are listed by name only when the caller gave them. For a Git change
            // describeCounts reports just their number, so each case mentions them exactly once.
            if (outside.isNotEmpty() && basis == "given") {
                head.addAll(
                    BazelMessages.listPreview(
                        "Outside this workspace, left out",
                        outside,
                    ) { "they are the call's own `files`" },
                )
            }
            // When nothing changed inside the workspace, the direct, affected and test sections
            // are skipped.
            if (affected.files.isEmpty()) return head.joinToString("\n")
            // The everything flag means the lists below may be incomplete. The note therefore
            // points to testing the whole workspace in its project folder.
            if (affected.everything) {
                head.add(
                    "A changed file can change any target (a .bzl, MODULE.bazel, WORKSPACE, " +
                        ".bazelrc or .bazelversion), so the lists below are a floor: " +
                        "`bazel test //...`, run in ${BazelMessages.quoteLabel(project)}, is the run that is sure.",
                )
            }
            head.addAll(BazelMessages.listPreview(listLabels.getValue("direct"), affected.direct.map(BazelMessages::describeTargetRef)) { from -> recallHint("direct", from) })
            // With no affected target the reply ends after the direct list, so no tests section or
            // command is added.
            if (affected.targetCount == 0) return head.joinToString("\n")
            // The total counts are passed along with the lists, which lets the preview report more
            // items than the response carries and point to paging for the rest.
            head.addAll(BazelMessages.listPreview(listLabels.getValue("targets"), affected.targets.map(BazelMessages::describeTargetRef), affected.targetCount) { from -> recallHint("targets", from) })
            head.addAll(BazelMessages.listPreview(listLabels.getValue("tests"), affected.tests.map(BazelMessages::describeTargetRef), affected.testCount) { from -> recallHint("tests", from) })
            if (affected.testCount > 0) {
                // Only a complete list of the tests is named on the command line.
                val labels = affected.tests.map { it.label }.takeIf { it.size == affected.testCount } ?: emptyList()
                // The null branch below is what the reply says when describeCommand gives no
                // command line for these labels.
                val command = BazelMessages.describeCommand("test", labels, project)
                head.add(
                    if (command != null) {
                        "To run them: $command."
                    } else {
                        "To run them: they are too many to name on one command line; the " +
                            "Changes tab of the Bazel panel runs them all in one click."
                    },
                )
            }
            return head.joinToString("\n")
        }

        /** The counts and one page of the named list, from the item `from`. */
        fun render(
            affected: BazelAffectedResponse,
            basis: String,
            outside: Int,
            list: String,
            names: List<String>,
            from: Int,
        ): String {
            // A page repeats the same counts line as the summary, so a caller paging through a
            // list still sees the totals.
            val head = describeCounts(affected, basis, outside)
            // A limit of 200 is passed here. The callback gets the index of the next item and
            // builds the call that reads on from it.
            return (listOf(head) + BazelMessages.listPreview(
                listLabels.getValue(list), names, from = from,
                limit = 200,
            ) { nextFrom -> recallCommand(list, nextFrom) }).joinToString("\n")
        }

        /** One line with the workspace, the change and its counts. */
        private fun describeCounts(
            affected: BazelAffectedResponse,
            basis: String,
            outside: Int,
        ): String {
            val workspace = "Bazel workspace ${BazelMessages.quoteLabel(BazelWorkspace.decodeWorkspace(affected.project))}"
            val source = BazelMessages.describeSource(affected.source, affected.partial)
            // The outside remark is added only for a Git change, because given outside files are
            // listed by name in summarize.
            val remark = if (outside > 0 && basis != "given") {
                " ${BazelMessages.pluralize(outside, "other changed file")} ${if (outside == 1) "is" else "are"} " +
                    "outside this workspace."
            } else {
                ""
            }
            // With no changed file in the workspace, the sentence says so in terms of the basis:
            // either none of the given files is in it, or Git found none changed there.
            if (affected.files.isEmpty()) {
                val scope = if (basis == "given") {
                    "None of the files given is in $workspace"
                } else {
                    "No file of $workspace $basis, as Git says"
                }
                return "$scope, so nothing in it is affected.$remark $source"
            }
            // For example, one file with targetCount 3 and testCount 1 gives "affects" and "1 of
            // them a test". With targetCount 0 the test clause is dropped and the sentence reads
            // "affect(s) no target".
            val changes = BazelMessages.pluralize(affected.files.size, "file") + " $basis"
            val tests = if (affected.testCount == 0) {
                "none of them a test"
            } else {
                "${affected.testCount} of them ${if (affected.testCount == 1) "a test" else "tests"}"
            }
            val impact = if (affected.files.size == 1) "affects" else "affect"
            return (
                "$changes ${
                    if (affected.targetCount == 0) {
                        "$impact no target of $workspace"
                    } else {
                        "$impact ${BazelMessages.pluralize(affected.targetCount, "target")} of $workspace, $tests"
                    }
                }.$remark $source"
            )
        }

        /** One changed file and how it counts for the targets. */
        private fun describeFile(response: BazelChangedFileResponse): String = when (response.how) {
            "source" -> "${response.path}: source of ${response.targets.take(5).joinToString()}" +
                moreNote(response.targets.size - 5)
            "package" -> "${response.path}: BUILD file, may change any of its package's " +
                BazelMessages.pluralize(response.targets.size, "target")
            "everything" -> "${response.path}: can change any target"
            else -> "${response.path}: no target lists it"
        }

        /**
         * describeFile shows at most five targets for a source file. With eight it adds " and 3
         * more", and with five or fewer rest is zero or negative and nothing is added.
         */
        private fun moreNote(rest: Int): String = if (rest > 0) " and $rest more (bazel_file lists them)" else ""

        /**
         * This is the hint appended to a summary preview when a list is cut short. It repeats the
         * call's own arguments and adds `list` and the next `from`.
         */
        private fun recallHint(list: String, from: Int): String = "call bazel_affected with the same arguments, list `$list` and from $from"

        /**
         * render uses this one to build the call for the next page of a list.
         */
        private fun recallCommand(list: String, from: Int): String = "call bazel_affected with the same arguments, list `$list` and from $from"
    }
}
