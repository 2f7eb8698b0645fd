package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.EnvironmentCheckResponse
import com.altatix.client.response.EnvironmentChoiceResponse
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.python.manager.PythonMachine
import java.nio.file.Path

/**
 * The environment of a Python project: whether its virtual environment is there (else the fix that
 * makes it with the project's manager), and the interpreter in use, chosen or found. Other kinds of
 * project have none here.
 */
class PythonEnvironmentSyncer(private val machine: () -> PythonMachine = PythonMachine::local) : ProjectSyncer {
    /** Nothing is kept between reads: each read looks at the folder and the machine afresh. */
    override suspend fun prepare() {}

    override fun sync(root: Path, files: List<String>, project: EnvProject, values: Map<String, String>): EnvironmentResponse? {
        if (project.kind != "python") return null
        val python = PythonResolver.resolve(ModuleContext(project.dir, ProjectFiles(root, files), root, machine()))
        val sync = python.sync
        val fix = when {
            python.found -> null
            sync == null -> FixResponse("Make a virtual environment for the project")
            else -> FixResponse(
                label = "Make the environment with ${python.manager.label}",
                command = sync.text,
                run = RunConfigurationRequest(
                    name = "Make the environment",
                    launch = sync.script?.let { RunLaunch(mode = "shell", interpreter = "/bin/sh", command = it) }
                        ?: RunLaunch(executable = sync.words.first(), args = sync.words.drop(1)),
                    cwd = ProjectFiles.workingDir(project.dir),
                    kind = "python",
                ),
            )
        }
        return EnvironmentResponse(
            id = project.id,
            checks = listOf(EnvironmentCheckResponse(ENVIRONMENT, fix)),
            choice = EnvironmentChoiceResponse(INTERPRETER, values[INTERPRETER] ?: python.python?.toString()),
        )
    }

    companion object {
        const val ENVIRONMENT = "python-environment"
        const val INTERPRETER = "python-interpreter"
    }
}
