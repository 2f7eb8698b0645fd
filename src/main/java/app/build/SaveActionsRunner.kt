/*
 * Resolves the requested file under the open folder, picks which actions run by merging a
 * project-level choice with the request's own list, then passes the text through runAction for
 * each in turn. runAction turns timeouts, Unavailable outcomes and thrown exceptions into a step
 * record and keeps the text it was given. step builds that record with the elapsed milliseconds.
 * The response holds the final text, one step per enabled action in list order, and where the
 * choice came from.
 */
package app.build

import com.altatix.client.request.SaveActionsRequest
import com.altatix.client.response.SaveActionStep
import com.altatix.client.response.SaveActionsResponse
import com.altatix.compiler.save.ProjectSaveActions
import com.altatix.compiler.save.SaveOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark

// Runs the save actions turned on for one file, one after another. Each
// gets the file's text and gives back new text. It stops early if the
// request is given up. A slow or broken action only costs one step, and
// the rest still run.
class SaveActionsRunner(
  private val workspace: BuildLifecycle,
  private val actions: List<SaveableItem>,
) {
  /**
   * Default order is imports, then fix-all, then formatting, so formatting sees the earlier edits.
   */
  constructor(
    ui: BuildLifecycle,
    formatter: Formatter,
  ) : this(
    ui,
    listOf(OrganizeImports(ui), FixAllAction(ui), FormatOnSaveAction(formatter)),
  )

  suspend fun runSaveActions(request: SaveActionsRequest): SaveActionsResponse {
    // With no open folder this fails with 409 before any path work.
    val workspaceRoot = workspace.openRoot() ?: throw ToolException(409, "Open a folder first.")
    // Resolve the file inside the open folder; library links and paths
    // outside the folder are refused.
    val target =
      request.file
        .trimStart('/')
        .let { workspaceRoot.resolve(it).normalize() }
        .also {
          // The check runs on the normalized path, so "a/../../x" escaping the folder is caught;
          // equality with the root refuses an empty or "/" file.
          if (
            request.file.startsWith("lib:") ||
            !it.startsWith(workspaceRoot) ||
            it == workspaceRoot
          ) {
            throw ToolException(400, "Choose a file inside the open folder.")
          }
        }.let {
          // Joining the relativized parts with "/" gives the same form on every platform, e.g.
          // "src/Main.kt".
          ActionFile(
            workspaceRoot,
            workspaceRoot.relativize(it).joinToString("/"),
            it,
          )
        }

    val languageId =
      workspace
        .adapterFor(target.relativePath)
        ?.languageIdFor(target.relativePath)
    // Look up the project's save-action choice on the IO dispatcher.
    val choice =
      runInterruptible(Dispatchers.IO) {
        ProjectSaveActions.findChoice(workspaceRoot, target.file, languageId)
      }
    val enabled =
      actions.filter {
        // A per-action decision in the project choice wins whether true or false; the request's
        // list decides only when there is no choice or no entry for that id.
        choice?.decided?.get(it.id) ?: request.actions.contains(it.id)
      }

    var current = request.text
    val steps =
      enabled.map { action ->
        val (step, next) = runAction(action, target, current)
        // Each action receives the previous one's output, so the order of actions matters.
        current = next
        step
      }
    // The source is "settings" when no project choice was found.
    return SaveActionsResponse(
      text = current,
      steps = steps,
      source = choice?.file ?: "settings",
    )
  }

  private suspend fun runAction(
    action: SaveableItem,
    target: ActionFile,
    current: String,
  ): Pair<SaveActionStep, String> {
    val started = TimeSource.Monotonic.markNow()
    try {
      // A null from withTimeoutOrNull means the timeout ran out.
      val outcome =
        withTimeoutOrNull(action.timeout) { action.save(target, current) }
          ?: return step(
            action,
            started,
            "skipped",
            "Took longer than ${action.timeout.inWholeMilliseconds} ms, " +
              "so this save went on without it.",
            null,
          ) to
          current
      // The step is "changed" or "unchanged" by string equality with the text this action
      // received.
      return when (outcome) {
        is SaveOutcome.Unavailable -> step(action, started, "skipped", outcome.reason, null) to
          current
        is SaveOutcome.Ran -> step(
          action,
          started,
          if (outcome.text == current) "unchanged" else "changed",
          null,
          outcome.by,
        ) to
          outcome.text
      }
    } catch (expected: CancellationException) {
      // Rethrown so that cancelling the coroutine stops the whole run instead of being recorded as
      // a failed step.
      throw expected
    } catch (raised: Exception) {
      System.err.println("Save actions: ${action.title} failed on ${target.relativePath}: $raised")
      return step(
        action,
        started,
        "failed",
        "Could not run on this file, so this save went on without it.",
        null,
      ) to
        current
    }
  }

  private fun step(
    action: SaveableItem,
    started: ValueTimeMark,
    status: String,
    reason: String?,
    by: String?,
  ): SaveActionStep =
    SaveActionStep(
      id = action.id,
      title = action.title,
      status = status,
      millis = started.elapsedNow().inWholeMilliseconds,
      reason = reason,
      by = by,
    )
}
