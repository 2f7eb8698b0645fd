package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest

/**
 * A run a manifest offers: its [definition], the [setup] run that must come first (such as
 * generating the Xcode project), and its named [actions] (`build`…).
 */
data class RunSuggestion(
    val definition: RunConfigurationRequest,
    val setup: RunConfigurationRequest? = null,
    val actions: Map<String, RunConfigurationRequest> = emptyMap(),
)
