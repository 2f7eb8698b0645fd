package com.altatix.projectmodel.python

import tools.jackson.databind.JsonNode

/**
 * The type checkers a Python project can ask for in its settings. [asked] gets the parsed
 * `pyproject.toml`, the `setup.cfg` text, and a test for a settings file by name.
 */
enum class PythonChecker(private val table: String, private val configFiles: List<String>) {
    PYRIGHT("pyright", listOf("pyrightconfig.json")),
    BASEDPYRIGHT("basedpyright", emptyList()),
    MYPY("mypy", listOf("mypy.ini", ".mypy.ini"));

    fun asked(pyproject: JsonNode?, setupCfg: String?, exists: (String) -> Boolean): Boolean =
        pyproject?.path("tool")?.has(table) == true ||
            configFiles.any(exists) ||
            (this == MYPY && setupCfg != null && Regex("""(?m)^\[mypy(?:-[^\]]*)?]""").containsMatchIn(setupCfg))

    companion object {
        fun mypyAsked(pyproject: JsonNode?, setupCfg: String?, exists: (String) -> Boolean): Boolean =
            MYPY.asked(pyproject, setupCfg, exists)
    }
}
