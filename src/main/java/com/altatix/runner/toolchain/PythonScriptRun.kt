package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest

/** A script a Python project's tools declare (project scripts, PDM, Hatch, pixi, tox, nox), with its run. */
data class PythonScriptRun(
    val definition: RunConfigurationRequest,
    val script: Script,
) {
    /** [source] is the declaring tool, [group] a sub-group such as a Hatch environment, [detail] what it runs. */
    data class Script(
        val source: String,
        val name: String,
        val group: String?,
        val detail: String?,
        val file: String?,
        val line: Int?,
    )
}
