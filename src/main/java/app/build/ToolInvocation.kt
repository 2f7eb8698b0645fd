package app.build

import com.altatix.client.request.RunLaunch

/** A resolved interactive/background executable invocation.
 *
 * [name] is the human label, [path] the executable path, [launch] the command to start and
 * [version] the version string for display.
 */
class ToolInvocation(
    val name: String,
    val path: String,
    val launch: RunLaunch,
    val version: String,
)
