package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * One row of a build panel. The order of the first twelve parameters is fixed by the positional
 * calls in CMakePanelProvider, PythonPanelProvider, CargoPanelProvider, NinjaPanelProvider,
 * GradlePanelBuilder, GradleTasksSync and FeatureProfileNodes.
 */
data class BuildPanelNodeResponse(
    val id: String,
    val name: String,                                           // the row's text
    val kind: String,                                           // section, group, task, target, script, runner, dependency, package, ...
    val description: String? = null,                            // secondary text
    val runConfiguration: RunConfigurationRequest? = null,      // what a double-click runs
    val runId: String? = null,                                  // id of a saved run configuration (runner rows)
    val file: String? = null,                                   // project-relative file the row points at
    val line: Int? = null,                                      // 1-based line in [file]
    val dependency: DependencyNodeResponse? = null,
    val children: List<BuildPanelNodeResponse> = emptyList(),
    val disabledReason: String? = null,                         // why it cannot run yet (tool missing, not synced, ...)
    val actions: Map<String, RunConfigurationRequest> = emptyMap(), // extra actions by name, e.g. "run", "compile-commands"
    val group: String = "files",                                // where the row comes from: "files" or "sync"
    val graphKey: String? = null,                               // key of the dependency graph a stub row stands for
)
