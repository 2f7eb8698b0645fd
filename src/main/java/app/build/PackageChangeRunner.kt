/*
 * Checks a package request, finds the submodule's Python package manager, asks that manager for
 * shell commands that add, upgrade or remove the package, and starts those commands as an
 * environment run. The name and version are first checked against the companion patterns, and then
 * a pinned specifier is built from them. The manager returns either a list of commands or null. A
 * bad request fails with a 400 ToolException, and a manager that has no command for the change
 * fails with a 409.
 */
package app.build

import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.request.PythonPackageRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunResponse
import com.altatix.projectmodel.python.manager.PythonMachine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

/**
 * Adds, upgrades or removes a Python package through the project's package manager,
 * started as an environment run.
 */
class PackageChangeRunner(private val runner: EnvironmentService) {

    suspend fun changePackage(connection: Path, alias: List<String>, request: PythonPackageRequest): RunResponse {
        val name = request.name.trim()
        if (!packageNamePattern.matches(name)) {
            throw ToolException(
                400,
                "A package's name is letters, digits, '.', '-' and '_'.",
            )
        }
        // A version that is blank or only whitespace counts as no version, so "add" installs the
        // bare name, and "upgrade" rejects the request further down.
        val version = request.version?.trim()?.takeIf { it.isNotEmpty() }
        if (version != null && !versionPattern.matches(version)) {
            throw ToolException(400, "That is not a version PyPI publishes.")
        }
        val submodule = request.project.dir
        val context = ModuleContext(submodule, ProjectFiles(connection, alias), connection, PythonMachine.local())
        val resolved = runInterruptible(Dispatchers.IO) { PythonResolver.resolve(context) }
        val manager = resolved.manager
        val pinned = if (version == null) {
            name
        } else {
            // For example, name "requests" with version "2.31" becomes "requests>=2.31" when
            // atLeast is true and "requests==2.31" when it is false.
            val specifier = if (request.atLeast) ">=" else "=="
            "$name$specifier$version"
        }

        val commands: List<String>?
        val headline: String
        when (request.action) {
            "add" -> {
                commands = manager.install(context, pinned, request.group)
                headline = "Add $pinned"
            }

            "upgrade" -> {
                if (version == null) {
                    throw ToolException(400, "Say which version to upgrade $name to.")
                }
                commands = manager.install(context, pinned, request.group)
                headline = "Upgrade $name to ${if (request.atLeast) "$version or newer" else version}"
            }

            "remove" -> {
                // Removal passes only the bare name, so any version in the request is not used.
                commands = manager.remove(context, name, request.group)
                headline = "Remove $name"
            }

            else -> throw ToolException(400, "A package is added, upgraded or removed.")
        }
        // A null list means the manager has no command for this change, which is reported as a
        // conflict rather than as bad input.
        if (commands == null) {
            throw ToolException(
                409,
                "${manager.label} has no command that changes a package" +
                    (request.group?.let { " in $it" }.orEmpty()) + "; edit the project's dependency list by hand.",
            )
        }

        // The first command is the launch command, and any later commands run after it as steps.
        val launch = RunLaunch(mode = "shell", command = commands.first(), steps = commands.drop(1))
        // The key joins project id, action and name, so the same change on the same project always
        // produces the same key.
        return runner.runEnvironment(
            connection,
            alias,
            EnvironmentRunRequest(
                project = request.project,
                key = "packages:${request.project.id}:${request.action}:$name",
                definition = RunConfigurationRequest(name = headline, launch = launch, ProjectFiles.workingDir(submodule)),
            ),
        )
    }

    companion object {
        /**
         * A name must start and end with a letter or digit and can be 1 to 202 characters long, so
         * "a" matches but "-a" and "a-" do not.
         */
        private val packageNamePattern = Regex("^[A-Za-z0-9](?:[A-Za-z0-9._-]{0,200}[A-Za-z0-9])?$")
        /**
         * A version must start with a letter or digit and can be at most 61 characters long.
         */
        private val versionPattern = Regex("^[A-Za-z0-9][A-Za-z0-9.+!_-]{0,60}$")
    }
}
