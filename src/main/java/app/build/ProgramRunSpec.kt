package app.build

import com.altatix.client.request.RunConfigurationRequest

/** Run requests for the programs an Autotools build makes. */
object ProgramRunSpec {
    /** Runs [program] from its place in the build folder, with the project dir [dir] as working dir. */
    fun of(program: AutotoolsProject.Program, dir: String): RunConfigurationRequest =
        RunConfigHelper.createRunConfiguration("Run ${program.name}".take(120), dir, listOf("./${program.path}"), "autotools")
}
