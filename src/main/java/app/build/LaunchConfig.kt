package app.build

import com.altatix.client.request.RunLaunch

/** Launch configuration for a build unit, with a factory for new output parsers. */
class LaunchConfig(
    val launch: RunLaunch,
    val provider: () -> OutputParser,
    val env: Map<String, String> = emptyMap(),
    val label: String? = null,
    /** Exit codes counted as "success". Defaults to `{0}`. */
    val successCodes: Set<Int> = setOf(0),
)
