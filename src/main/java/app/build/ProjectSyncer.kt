package app.build

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.environment.EnvProject
import java.nio.file.Path

/** Reads a project's environment: the checks on it with their fixes, and the value chosen for it. */
interface ProjectSyncer {
    /** Called before a read that must see the machine as it is now. */
    suspend fun prepare()

    /** The environment of [project] in the folder [root] with [files], given the stored choices [values]; null when it has none. Blocking. */
    fun sync(root: Path, files: List<String>, project: EnvProject, values: Map<String, String>): EnvironmentResponse?
}
