package common

import app.build.CommandFormatter
import app.build.ProjectFiles
import app.build.RunConfigHelper
import com.altatix.client.request.RunConfigurationRequest

/** The `xcodebuild` actions of one scheme: build it, and build then run its app. */
object XcodeActions {
    /** A container selector such as `-project App.xcodeproj` as one text. */
    fun joinArgs(args: List<String>): String = args.joinToString(" ")

    /**
     * `build` and `run` for [scheme] in the container [containerArgs], building into
     * [derivedDataPath] for the iOS Simulator ([simulator]) or for macOS.
     */
    fun actionsFor(
        projectName: String,
        scheme: String,
        containerArgs: List<String>,
        dir: String,
        simulator: Boolean,
        derivedDataPath: String,
    ): Map<String, RunConfigurationRequest> {
        val destination = if (simulator) "generic/platform=iOS Simulator" else "platform=macOS"
        val build = listOf("xcodebuild") + containerArgs +
            listOf("-scheme", scheme, "-destination", destination, "-derivedDataPath", derivedDataPath, "build")
        val products = "$derivedDataPath/Build/Products/Debug" + if (simulator) "-iphonesimulator" else ""
        val app = CommandFormatter.quote("$products/$scheme.app")
        val launch = if (simulator) {
            "xcrun simctl install booted $app && xcrun simctl launch booted " +
                "\"\$(/usr/libexec/PlistBuddy -c 'Print CFBundleIdentifier' $app/Info.plist)\""
        } else "open $app"
        val run = RunConfigurationRequest(
            "$projectName: run $scheme".take(120),
            CommandFormatter.shell(build.joinToString(" ") { CommandFormatter.quote(it) } + " && " + launch),
            ProjectFiles.workingDir(dir),
            kind = "xcode",
        )
        return mapOf(
            "build" to RunConfigHelper.createRunConfiguration("$projectName: build $scheme".take(120), dir, build, "xcode"),
            "run" to run,
        )
    }
}
