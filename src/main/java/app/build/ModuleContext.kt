package app.build

import com.altatix.projectmodel.python.manager.PythonMachine
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** A Python module folder [dir] of the project [files] (on disk at [root]), seen from [machine]. */
class ModuleContext(val dir: String, val files: ProjectFiles, val root: Path, val machine: PythonMachine) {
    /** The folder's `pyproject.toml`, parsed, or null when it is missing or malformed. */
    fun pyproject(): JsonNode? = files.readText(ProjectFiles.join(dir, "pyproject.toml"))
        ?.let { runCatching { toml.readTree(it) }.getOrNull() }

    private companion object {
        val toml: TomlMapper = TomlMapper.builder().build()
    }
}
