package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.nativebuild.CMakeTarget

/** Run requests for what a CMake build tree produces. */
object RunRequestFactory {
    /** Runs an executable target's output from the project dir [dir]; null for libraries and utility targets. */
    fun requestFor(target: CMakeTarget, dir: String, files: ProjectFiles): RunConfigurationRequest? {
        if (target.type != "EXECUTABLE") return null
        val artifact = target.artifact ?: return null
        return RunConfigHelper.createRunConfiguration(
            "Run ${target.name}".take(120),
            dir,
            listOf(if (artifact.startsWith("/")) artifact else "./$artifact"),
            "cmake",
        )
    }
}
