package app.build

import com.altatix.client.request.RunLaunch

/**
 * Builds, splits and quotes launch command lines.
 */
object CommandLine {
    /**
     * The argv for [launch]: the executable followed by its args in `exec` mode, the split command in
     * `shell` mode, or null when neither yields one.
     */
    fun argv(launch: RunLaunch): List<String>? = when (launch.mode) {
        "exec" -> launch.executable?.let { listOf(it) + launch.args }
        "shell" -> parseShell(launch.command)
        else -> null
    }

    /**
     * Splits the shell string [command] into argv words on runs of spaces, or returns null when it is
     * null, blank, or holds a character outside [SHELL_SAFE_PATTERN], so the launch is refused rather than guessed.
     */
    fun parseShell(command: String?): List<String>? {
        val trimmed = command?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (!SHELL_SAFE_PATTERN.matches(trimmed)) return null
        return SPACE_RUN_PATTERN.split(trimmed)
    }

    /** The last segment of [path], split on both `/` and `\`. */
    fun baseName(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')

    /** The index of the first word that does not start with `-` or `+`, or -1 when there is none. */
    fun firstOperandIndex(words: List<String>): Int =
        words.indexOfFirst { !it.startsWith("-") && !it.startsWith("+") }

    /** [word] as it is when it is plain, else single-quoted for a POSIX shell. */
    fun shellQuote(word: String): String =
        if (PLAIN_WORD_PATTERN.matches(word)) word else "'" + word.replace("'", "'\\''") + "'"

    /** The characters a shell-mode command may hold. */
    private val SHELL_SAFE_PATTERN = Regex("[A-Za-z0-9_./:=@+,%\\- ]+")

    /** The words [shellQuote] leaves unquoted. */
    private val PLAIN_WORD_PATTERN = Regex("[A-Za-z0-9_./:=@+,%-]+")
    private val SPACE_RUN_PATTERN = Regex(" +")
}
