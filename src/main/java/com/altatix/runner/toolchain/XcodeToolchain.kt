package com.altatix.runner.toolchain

import app.build.ProjectFiles
import app.build.Toolchain
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch

/** Runs of an Xcode project: one per scheme it shares (or the user saved), built with `xcodebuild`. */
class XcodeToolchain : Toolchain {
    override val id = "xcode"

    /** [manifest] is any file in the `.xcodeproj`. */
    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> = suggestFromPbxproj(manifest, files)

    /** The schemes of the `.xcodeproj` holding [pbxprojPath]; none when it shares no scheme. */
    fun suggestFromPbxproj(pbxprojPath: String, files: ProjectFiles): List<RunSuggestion> {
        val project = ProjectFiles.parentDir(pbxprojPath)
        val dir = ProjectFiles.parentDir(project)
        val schemes = files.listFiles(project).filter { it.endsWith(".xcscheme") && "xcschemes/" in it }
            .map { it.substringAfterLast('/').removeSuffix(".xcscheme") }.distinct()
        val name = project.substringAfterLast('/')
        return schemes.map { scheme -> xcodebuild(scheme, dir, listOf("-project", name, "-scheme", scheme), null) }
    }

    companion object {
        /** A suggestion whose build action runs `xcodebuild <target> build` in [dir], after [setup] when given. */
        internal fun xcodebuild(scheme: String, dir: String, target: List<String>, setup: RunConfigurationRequest?): RunSuggestion {
            val build = RunConfigurationRequest(
                "Build $scheme",
                RunLaunch(executable = "xcodebuild", args = target + listOf("-destination", "generic/platform=macOS", "build")),
                ProjectFiles.workingDir(dir),
                kind = "xcode",
            )
            return RunSuggestion(build.copy(name = scheme), setup, mapOf("build" to build))
        }
    }
}
