package app.build

import com.altatix.compiler.save.SaveOutcome
import com.altatix.formatter.FormatterLanguage
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Format-on-Save — the [SaveableItem] of the contribution point. Formats the saved file with the
 * registered [Formatter] and returns the tidied text for the editor to adopt. [save] returns a
 * [SaveOutcome]: the formatted text, or why the item is unavailable.
 */
class FormatOnSaveAction(
  private val formatter: Formatter,
  timeout: Duration = DEFAULT_TIMEOUT,
) : SaveableItem {
  override val id: String = "reformat"
  override val title: String = "Reformat"
  override val timeout: Duration = timeout

  companion object {
    private val DEFAULT_TIMEOUT: Duration = 1000.toDuration(DurationUnit.MILLISECONDS)
  }

  /**
   * Formats `file` and returns the tidied text with `\r\n` line endings turned into `\n`. The item is
   * unavailable when no formatter fits the file's extension, the formatter fails, or it returns blank
   * output for non-blank text.
   */
  override suspend fun save(file: ActionFile, text: String): SaveOutcome {
    // Lowercasing lets "Main.KT" match "kt". A path with no '.' yields the whole path as the
    // extension.
    val extension = file.relativePath.substringAfterLast('.').lowercase()
    // This is only a gate. The looked-up language is not used further.
    FormatterLanguage.forExtension(extension)
      ?: return SaveOutcome.Unavailable("No formatter for this kind of file.")
    return try {
      // Only "\r\n" pairs are turned into "\n". A lone "\r" is kept.
      val formatted = formatter.format(file.root, file.relativePath, text).replace("\r\n", "\n")
      // Blank output is accepted when the input was blank too, so an empty file stays empty.
      if (formatted.isBlank() && text.isNotBlank()) {
        SaveOutcome.Unavailable("The formatter returned nothing.")
      } else {
        SaveOutcome.Ran(formatted)
      }
    } catch (e: FormatException) {
      // A formatter failure marks the item unavailable.
      SaveOutcome.Unavailable(e.message ?: "No formatter for this kind of file.")
    }
  }
}
