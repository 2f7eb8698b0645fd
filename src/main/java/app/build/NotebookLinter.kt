package app.build

import com.altatix.client.Json
import com.altatix.client.request.NotebookLintRequest
import com.altatix.client.response.NotebookEditResponse
import com.altatix.client.response.NotebookFindingResponse
import com.altatix.client.response.NotebookFixResponse
import com.altatix.client.response.NotebookLintResponse
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Lints a notebook's live text with Ruff. The text is written to Ruff's stdin and the real path is named
 * in `--stdin-filename`, so no file is written.
 *
 * Never fakes cleanliness. A notebook outside the open folder, a missing Ruff, an unexpected exit code, a
 * run that fails, or an answer that cannot be read all come back as a [NotebookLintResponse] carrying no
 * findings plus a short [NotebookLintResponse.message]. "linted" is only returned when Ruff ran and its
 * answer could be read.
 */
class NotebookLinter(
    private val root: () -> Path?,
    private val runner: ProcessRunner,
    private val config: LintConfig = LintConfig(),
) : NotebookLintService {

    /**
     * Lints the notebook at [NotebookLintRequest.file] against the live [NotebookLintRequest.text].
     *
     * Ruff runs in the notebook's own directory, or in the open folder when that directory does not
     * exist. The request's [NotebookLintRequest.text] is piped on stdin and the real path is named in
     * `--stdin-filename`.
     */
    override suspend fun lint(request: NotebookLintRequest): NotebookLintResponse {
        // No open folder gives "none", not "failed": nothing was attempted.
        val workspaceRoot = root() ?: return NotebookLintResponse(
            outcome = "none",
            message = "Open a folder first.",
        )
        // Leading slashes are stripped so the path resolves under the open folder; a path with a
        // leading slash would replace it. normalize() folds `..` first, so "../x.ipynb" lands
        // outside the folder and fails the check below.
        val notebook = workspaceRoot.resolve(request.file.trimStart('/')).normalize()
        // startsWith compares whole path elements, not string prefixes. An empty or "/" file
        // resolves to the folder itself, which is not a notebook.
        if (!notebook.startsWith(workspaceRoot) || notebook == workspaceRoot) {
            return NotebookLintResponse(
                outcome = "failed",
                message = "That notebook is not in the open folder.",
            )
        }
        // Finding Ruff looks at the file system, so it runs on Dispatchers.IO.
        val ruff = runInterruptible(Dispatchers.IO) {
            RuffLocator.find(ProjectRootFinder.find(workspaceRoot, notebook), config, false)
        } ?: return NotebookLintResponse(
            outcome = "none",
            message = "Install Ruff in Settings › Languages › Python, or add it to the project, " +
                "to lint notebooks.",
        )
        // Ruff's cwd is the notebook's directory, or the open folder when that directory does not exist.
        val projectRoot = notebook.parent.let { dir -> if (Files.isDirectory(dir)) dir else workspaceRoot }
        // The trailing "-" makes Ruff read stdin. --no-cache keeps the run from writing a cache.
        val spec = ProcessSpec(
            argv = listOf(
                ruff.toString(), "check", "--output-format", "json", "--no-cache",
                "--stdin-filename", notebook.toString(), "-",
            ),
            workingDirectory = projectRoot,
        )
        // Ruff reads the notebook from stdin and keys it at its real path via --stdin-filename, so there is no temp file.
        // The runner is given a [timeout] for the run.
        val result = try {
            runner.run(spec, timeout, stdin = request.text)
        } catch (ce: CancellationException) {
            throw ce // never swallow cancellation
        } catch (e: ProcessException) {
            // The detailed cause goes only to stderr; the caller gets a short fixed message.
            System.err.println("Notebook lint: Ruff could not be run on ${request.file}: $e")
            return NotebookLintResponse(
                outcome = "failed",
                tool = "Ruff",
                message = "Ruff could not be run on this notebook.",
            )
        }
        // Exit codes 0 and 1 both mean Ruff ran and reported; any other exit code is a failed run.
        val ranAndReported = result.exitCode == 0 || result.exitCode == 1
        if (!ranAndReported) {
            System.err.println(
                "Notebook lint: Ruff exited ${result.exitCode} on ${request.file}: ${result.errors}",
            )
            return NotebookLintResponse(
                outcome = "failed",
                tool = "Ruff",
                message = "Ruff could not lint this notebook. Its configuration may have a mistake.",
            )
        }
        // Output is parsed only after the exit code showed Ruff reported.
        val findings = try {
            parseFindings(result.output)
        } catch (e: JacksonException) {
            // An output that is not Ruff's JSON is a failed run, not a clean one.
            System.err.println(
                "Notebook lint: Ruff's answer on ${request.file} is not its JSON: ${e::class.simpleName}",
            )
            return NotebookLintResponse(
                outcome = "failed",
                tool = "Ruff",
                message = "Ruff's answer could not be read.",
            )
        }
        // The only "linted" result. An empty findings list here means Ruff found nothing, not that
        // it failed.
        return NotebookLintResponse(outcome = "linted", findings = findings, tool = "Ruff")
    }

    /**
     * Reads Ruff's `--output-format json` output into findings, dropping any finding whose 1-based
     * `cell` is absent or invalid. A blank output has no findings.
     */
    fun parseFindings(stdout: String): List<NotebookFindingResponse> {
        if (stdout.isBlank()) return emptyList()
        val tree: JsonNode = Json.mapper.readTree(stdout)
        // Each element of the top-level JSON is one diagnostic. Entries without a usable cell are
        // dropped, not treated as errors.
        return tree.asSequence()
            .mapNotNull { d -> toFinding(d) }
            .toList()
    }

    // `node / "name"` reads a child node, which is a missing node when the child is absent.
    private operator fun JsonNode.div(name: String): JsonNode = path(name)

    // One Ruff diagnostic as a finding, or null when its `cell` is not a positive integer.
    private fun toFinding(f: JsonNode): NotebookFindingResponse? {
        // The cell must be an integral number that fits in an Int. 2.5, the string "2" and a
        // missing node are all rejected.
        val c: Int = (f / "cell").let { n -> if (n.isIntegralNumber && n.canConvertToInt()) n else null }?.asInt()
            ?: return null
        // Ruff numbers cells from 1, so 0 and negatives are not cells.
        if (c < 1) return null
        // A diagnostic with no string code becomes an "error"; one with a code becomes a
        // "warning".
        val rule = (f / "code").let { n -> if (n.isString) n.asString() else null }
        // A missing or non-numeric position reads as 0, not as a failure.
        val line = (f / "location" / "row").readInt()
        val column = (f / "location" / "column").readInt()
        val endLine = (f / "end_location" / "row").readInt()
        val endColumn = (f / "end_location" / "column").readInt()
        // Converts to a 0-based cell index: Ruff's cell 3 becomes 2.
        return NotebookFindingResponse(
            cell = c - 1, line = line, column = column, endLine = endLine, endColumn = endColumn,
            rule = rule, message = (f / "message").asString(""),
            severity = if (rule == null) "error" else "warning",
            fix = (f / "fix").toFix((f / "message").asString("")),
        )
    }

    /**
     * This `fix` with its `edits`, or `null` when it is not an object or is display-only. A blank fix
     * message falls back to `Fix: ` and the finding's [message].
     */
    private fun JsonNode.toFix(message: String): NotebookFixResponse? {
        // A missing or null fix gives no fix.
        if (!isObject) return null
        val applicability = path("applicability").asString("")
        // Display-only fixes are not offered. Any other applicability, such as "unsafe", is kept
        // with safe = false.
        if (applicability == "display-only") return null
        val edits = path("edits").asSequence()
            .map { it.toEdit() }
            .toList()
        // An empty fix message with finding message "Unused import" gives "Fix: Unused import".
        val fixMessage = (this / "message").asString("").ifBlank { "Fix: $message" }
        return NotebookFixResponse(message = fixMessage, safe = applicability == "safe", edits = edits)
    }

    private fun JsonNode.toEdit(): NotebookEditResponse = NotebookEditResponse(
        line = (this / "location" / "row").readInt(),
        column = (this / "location" / "column").readInt(),
        endLine = (this / "end_location" / "row").readInt(),
        endColumn = (this / "end_location" / "column").readInt(),
        content = (this / "content").asString(""),
    )

    /**
     * Non-numbers and values outside the Int range read as 0, so a malformed position never
     * throws.
     */
    private fun JsonNode.readInt(): Int = if (isNumber && canConvertToInt()) asInt() else 0

    companion object {
        // How long one Ruff run may take.
        private val timeout: Duration = 20.seconds
    }
}
