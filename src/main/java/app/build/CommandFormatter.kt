package app.build

import com.altatix.client.request.RunLaunch

/** Turns argument lists into `/bin/sh` launches. */
object CommandFormatter {
    /** [word] quoted for a POSIX shell when it needs it. */
    fun quote(word: String): String = CommandLine.shellQuote(word)

    /** A launch that runs [command] with `/bin/sh`. */
    fun shell(command: String): RunLaunch = RunLaunch(mode = "shell", interpreter = "/bin/sh", command = command)

    /** One shell launch that runs [commands] in turn, each only when the one before succeeded. */
    fun format(commands: List<List<String>>): RunLaunch =
        shell(commands.joinToString(" && ") { words -> words.joinToString(" ") { quote(it) } })

    /** One shell launch that runs the shell texts [commands] in turn, each only when the one before succeeded. */
    fun chain(vararg commands: String): RunLaunch = shell(commands.joinToString(" && "))

    /** One shell launch that runs the script [lines], one command a line. */
    fun toScript(vararg lines: String): RunLaunch = shell(lines.joinToString("\n"))

    /** The same as [format]. */
    fun shellChain(commands: List<List<String>>): RunLaunch = format(commands)

    /** The same as [format]. */
    fun joinCommands(commands: List<List<String>>): RunLaunch = format(commands)
}
