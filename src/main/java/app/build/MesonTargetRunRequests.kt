package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.nativebuild.MesonBuild

/** Run requests for what a Meson build dir produces. */
object MesonTargetRunRequests {
    /** Runs an executable target's output from the project dir [dir]; null for any other target. */
    fun runRequest(target: MesonProject.Target, build: MesonBuild, dir: String, files: ProjectFiles): RunConfigurationRequest? {
        if (target.type != "executable") return null
        val output = target.output ?: return null
        return RunConfigHelper.createRunConfiguration(
            "Run ${target.name} (${build.name})".take(120),
            dir,
            listOf(if (output.startsWith("/")) output else "./$output"),
            "meson",
        )
    }
}
