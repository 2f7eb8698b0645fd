package com.altatix.projectmodel.python.task

/**
 * A task of a Python project's toolchain (sync, test, lint, build, ...): the command it runs,
 * extra environment, where it is declared, the tools it [needs] besides its command (tool to
 * purpose) and a [missing] note when something keeps it from running as is.
 */
data class PythonTask(
    val id: String,
    val label: String,
    val detail: String?,
    val command: List<String>,
    val env: Map<String, String> = emptyMap(),
    val file: String? = null,
    val line: Int? = null,
    val needs: Map<String, String> = emptyMap(),
    val missing: String? = null,
)
