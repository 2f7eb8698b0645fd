package app.build

import com.altatix.compiler.save.SaveOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// Save action that asks each linter of the file's project for its `source.fixAll` code action
// and applies them one after another, each on top of the text the previous one produced.
class FixAllAction(private val registry: BuildLifecycle, override val timeout: Duration = 1000.toDuration(DurationUnit.MILLISECONDS)) : SaveableItem {
    override val id = "fix-all"
    override val title = "Fix all linter problems"

    override suspend fun save(actionFile: ActionFile, text: String): SaveOutcome {
        val applicable = registry.adaptersFor(actionFile.relativePath)
            .map { it to it.pathResolver()(actionFile.root, actionFile.file) }
            .filter { (linter, path) -> runInterruptible(Dispatchers.IO) { linter.supportsProject(path) } }
        if (applicable.isEmpty()) return SaveOutcome.Unavailable("No linter is set up for this file's project.")

        // Each linter works on the text the previous one produced, not on the original.
        var upToDate = text
        val fixed = mutableListOf<String>()
        val missing = mutableListOf<String>()
        for ((linter, path) in applicable) {
            val server = registry.runningServer(linter.languageId(), path)
            // A linter with no server yet is recorded as not running, and the remaining linters
            // still get their turn.
            val fixedText = if (server == null) {
                missing += linter.displayName()
                null
            } else {
                CodeActionResolver.resolveCodeAction(server, actionFile, upToDate, "source.fixAll", true)
            }
            // Null means the linter offered no fix, so the text and the list of fixers stay as
            // they were.
            if (fixedText != null) {
                upToDate = fixedText
                fixed += linter.displayName()
            }
        }

        // If any linter was not running, only those are reported. Otherwise every applicable
        // linter is named as offering nothing.
        if (fixed.isEmpty()) return SaveOutcome.Unavailable(
            if (missing.isNotEmpty()) "${missing.joinToString(", ")} is not running yet."
            else "${applicable.joinToString(", ") { (linter, _) -> linter.displayName() }} offered no fixes.",
        )
        return SaveOutcome.Ran(upToDate, fixed.joinToString(", "))
    }
}
