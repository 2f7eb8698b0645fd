package app.build

import com.altatix.formatter.FormatterLanguage
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Formats a file's text with the formatter on the machine for its [FormatterLanguage]: Ruff for
 * Python, clang-format for C and C++. The text goes to the formatter's stdin under the file's real
 * path, so the project's own settings apply, and nothing is written.
 */
class Formatter(private val runner: ProcessRunner, private val config: LintConfig = LintConfig()) {
    /**
     * The formatted text of [relativePath] under [root]. Throws [FormatException] when no formatter
     * fits the file, it is not installed, or it fails (on a syntax error, say).
     */
    suspend fun format(root: Path, relativePath: String, text: String): String {
        val file = root.resolve(relativePath.trimStart('/')).normalize()
        val language = FormatterLanguage.forExtension(relativePath.substringAfterLast('.').lowercase())
            ?: throw FormatException("No formatter for this kind of file.")
        val (argv, dir) = runInterruptible(Dispatchers.IO) {
            when (language) {
                FormatterLanguage.PYTHON -> {
                    val project = ProjectRootFinder.find(root, file)
                    val ruff = RuffLocator.find(project, config, false)
                        ?: throw FormatException("Ruff is not installed. Install it with: pip install ruff")
                    listOf(ruff.toString(), "format", "--no-cache", "--stdin-filename", file.toString(), "-") to project
                }

                FormatterLanguage.CPP -> {
                    val clangFormat = config.findExecutable("clang-format")
                        ?: throw FormatException("clang-format is not installed. Install it with: apt-get install clang-format")
                    // clang-format looks for .clang-format from the named file's folder upwards.
                    listOf(clangFormat.toString(), "--assume-filename=$file") to
                        (file.parent?.takeIf { Files.isDirectory(it) } ?: root)
                }
            }
        }
        val result = try {
            runner.run(ProcessSpec(argv, dir), TIMEOUT, stdin = text)
        } catch (e: ProcessException) {
            throw FormatException(e.message)
        }
        if (!result.ok) {
            throw FormatException("${Path.of(argv.first()).fileName} could not format this file: ${result.errors.trim().lineSequence().firstOrNull().orEmpty()}")
        }
        return result.output
    }

    private companion object {
        val TIMEOUT = 10.seconds
    }
}

/** A file that could not be formatted; the message says why. */
class FormatException(message: String?) : Exception(message)
