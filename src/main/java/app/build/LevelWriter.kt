package app.build

import com.altatix.client.response.EnvironmentLevelResponse
import com.altatix.projectmodel.environment.EnvProject
import java.nio.file.Path

/** Reads a project's language levels and writes a new value for one into the text of the file that holds it. */
interface LevelWriter {
    /** Blocking. */
    fun levels(root: Path, files: List<String>, project: EnvProject): List<EnvironmentLevelResponse>

    /** [text] (null for a missing file) with [level] set to [value], or removed when it is null; throws [WriteFailure]. */
    fun write(project: EnvProject, level: EnvironmentLevelResponse, value: String?, text: String?): String
}

/** A level that cannot be written into its file. */
class WriteFailure(message: String) : Exception(message)
