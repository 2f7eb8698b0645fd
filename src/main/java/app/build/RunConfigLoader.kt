package app.build

import java.nio.file.Files
import java.nio.file.Path

/** Reads the variables a project's runs are handed from its folder. */
fun interface RunConfigLoader {
    fun load(dir: Path): Map<String, String>
}

/** The [RunConfigLoader] of a project's `.env` file: `NAME=value` lines, `#` comments, an optional `export` and quotes. */
object DotEnvLoader : RunConfigLoader {
    private val line = Regex("""^\s*(?:export\s+)?([A-Za-z_][A-Za-z0-9_]*)\s*=\s*(.*?)\s*$""")

    override fun load(dir: Path): Map<String, String> {
        val file = dir.resolve(".env")
        if (!Files.isRegularFile(file)) return emptyMap()
        return Files.readAllLines(file).mapNotNull { text ->
            val match = line.matchEntire(text)?.takeUnless { text.trimStart().startsWith("#") } ?: return@mapNotNull null
            val raw = match.groupValues[2]
            val value = if (raw.length >= 2 && raw.first() == raw.last() && raw.first() in "\"'") {
                raw.substring(1, raw.length - 1)
            } else {
                raw.substringBefore(" #")
            }
            match.groupValues[1] to value
        }.toMap()
    }
}
