/*
 * Reads and rewrites the `requires-python` entry of a Python project's pyproject.toml. levels
 * shows the current value, and write edits the given text line by line and returns it. write
 * throws WriteFailure when the level, the text or the `[project]` table is missing. Both use
 * projectLines, so an entry outside `[project]` is neither shown nor changed.
 */
package app.build

import com.altatix.client.response.EnvironmentLevelResponse
import com.altatix.projectmodel.environment.EnvProject
import java.nio.file.Path

/** The Python version a project needs: `requires-python` in the `[project]` table of its pyproject.toml. */
object PyprojectLevelWriter : LevelWriter {
    const val REQUIRES_PYTHON = "requires-python"
    private val table = Regex("""^\s*\[([^\[\]]+)]\s*(#.*)?$""")
    private val entry = Regex("""^\s*requires-python\s*=\s*(["'])(.*?)\1.*$""")

    override fun levels(root: Path, files: List<String>, project: EnvProject): List<EnvironmentLevelResponse> {
        if (project.kind != "python") return emptyList()
        val path = ProjectFiles.join(project.dir, "pyproject.toml")
        val text = ProjectFiles(root, files).readText(path)
            ?: return listOf(EnvironmentLevelResponse(REQUIRES_PYTHON, "Python version", note = "The project has no pyproject.toml."))
        val current = projectLines(text.lines())?.let { lines -> lines.firstNotNullOfOrNull { entry.matchEntire(text.lines()[it]) } }
        return listOf(EnvironmentLevelResponse(REQUIRES_PYTHON, "Python version", path, current?.let { "Now ${it.groupValues[2]}" }))
    }

    override fun write(project: EnvProject, level: EnvironmentLevelResponse, value: String?, text: String?): String {
        if (level.key != REQUIRES_PYTHON) throw WriteFailure("Only the Python version is written here.")
        val lines = (text ?: throw WriteFailure("The project has no pyproject.toml.")).lines().toMutableList()
        val range = projectLines(lines) ?: throw WriteFailure("pyproject.toml has no [project] table.")
        val at = range.firstOrNull { entry.matches(lines[it]) }
        // Double quotes are removed so that the value cannot close the TOML string early; a null
        // value removes the entry instead.
        val line = value?.let { "requires-python = \"${it.replace("\"", "")}\"" }
        when {
            at != null && line != null -> lines[at] = line
            at != null -> lines.removeAt(at)
            // With no entry yet, the new line goes first in the body, just below the `[project]`
            // header.
            line != null -> lines.add(range.first, line)
        }
        return lines.joinToString("\n")
    }

    /** The line indexes of the `[project]` table's body, or null when there is none. */
    private fun projectLines(lines: List<String>): IntRange? {
        val header = lines.indexOfFirst { table.matchEntire(it)?.groupValues?.get(1)?.trim() == "project" }
        if (header < 0) return null
        val next = (header + 1 until lines.size).firstOrNull { table.matches(lines[it]) } ?: lines.size
        return header + 1 until next
    }
}
