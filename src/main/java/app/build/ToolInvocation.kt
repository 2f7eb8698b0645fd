package app.build

import com.altatix.client.request.RunLaunch

/** A one-off setup step a unit needs before its check can work, such as installing its packages.
 *
 * [reason] tells the user why, [command] is the command as shown, [launch] runs it in [cwd]
 * (project-relative), and [installHint] says how to get the tool that runs it.
 */
class ToolInvocation(
    val reason: String,
    val command: String,
    val launch: RunLaunch,
    val cwd: String = "",
    val installHint: String? = null,
)
