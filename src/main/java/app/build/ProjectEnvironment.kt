/*
 * Assembles a project's environment view from a sync, the stored string values, language levels
 * and the build variant, and applies changes to it. Each change method first re-reads that view
 * without a sync, to find the level, check or variant it acts on. It then writes through the
 * string store, the document saver or the build client, and most of them return a fresh read. The
 * store is keyed by the project's real path and id, and run variables come from `readEnvironment`,
 * which lays the chosen value over the stored ones.
 */
package app.build

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentLevelRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.VariantResponse
import com.altatix.codewriter.Author
import com.altatix.projectmodel.environment.EnvProject

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Reads a project's environment and applies the choices, level edits, fixes and runs made on it.
 */
class ProjectEnvironment(
    private val syncer: ProjectSyncer,
    private val runner: BuildClient?,
    private val store: StringStore,
    private val variantReader: suspend (Path, EnvironmentProjectRequest) -> VariantResponse?,
    private val variantWriter: suspend (Path, EnvironmentProjectRequest) -> Unit,
    private val configLoader: RunConfigLoader?,
    /**
     * Reads and writes the project's language levels. Optional: without it, a level edit is refused.
     */
    private val levelWriter: LevelWriter?,
) : EnvironmentService {
    /**
     * A sync runs only when asked, with `prepare` first. A null sync result becomes an empty
     * response, and its levels and variant are then replaced by this method's own reads.
     */
    override suspend fun environment(path: Path, files: List<String>, request: EnvironmentProjectRequest, sync: Boolean): EnvironmentResponse {
        if (sync) syncer.prepare()
        val config = readConfigAsync(path, request.id)
        val project = EnvProject(request.id, request.kind, request.dir, request.manifest)
        val synced = withContext(Dispatchers.IO) { syncer.sync(path, files, project, config) }
            ?: EnvironmentResponse(request.id, emptyList(), null, emptyList())
        // Without a level writer the levels are an empty list.
        val edit = levelWriter?.let { writer -> withContext(Dispatchers.IO) { writer.levels(path, files, project) } } ?: emptyList()
        return synced.copy(levels = edit, variant = variantReader(path, request))
    }

    override suspend fun setLevel(path: Path, files: List<String>, request: EnvironmentLevelRequest, saver: DocumentSaver): EnvironmentResponse {
        val writer = levelWriter ?: throw ToolException(
            409,
            "Nothing reads language levels here.",
        )
        // The level is looked up by key in the current state, so a stale key gives 404.
        val current = environment(path, files, request.project, false)
        val level = current.levels.firstOrNull { it.key == request.key }
            ?: throw ToolException(404, "That language level is no longer there.")
        val target = level.target ?: throw ToolException(
            409,
            level.note ?: "Nothing can write the ${level.label} here.",
        )
        // A read failure is swallowed, so the writer gets null text and the save gets a null
        // version.
        val file = runCatching { saver.readFile(target) }.getOrNull()
        val proposed = try {
            writer.write(
                EnvProject(request.project.id, request.project.kind, request.project.dir, request.project.manifest),
                level,
                request.value,
                file?.text,
            )
        } catch (e: WriteFailure) {
            // A write failure becomes a 409 carrying its message.
            throw ToolException(409, e.message ?: "The ${level.label} could not be written.")
        }
        // Where the file could be read, its version goes along with the save.
        saver.save(target, proposed, file?.version, Author.USER)
        // The returned view is read after the save, so it shows the new level.
        return environment(path, files, request.project, false)
    }

    override suspend fun chooseEnvironment(path: Path, files: List<String>, request: EnvironmentChoiceRequest): EnvironmentResponse {
        if (request.kind.isBlank()) throw ToolException(400, "Say what is being chosen.")
        // Only the kind "android-variant" is checked against the build's variants and written back
        // through `variantWriter`.
        val variant = request.kind == "android-variant"
        request.value?.let { value ->
            if (variant) {
                val read = variantReader(path, request.project)
                // With options ["debug", "release"], "debug" passes. Null options make the
                // comparison null, which is not true, so any value is refused with 409.
                if (read?.options?.contains(value) != true) throw ToolException(
                    409,
                    "The build has no variant $value; sync it to see its variants as they are now.",
                )
            }
        }
        // The store write runs before the variant write.
        runInterruptible(Dispatchers.IO) { applyChoice(path, request) }
        if (variant) variantWriter(path, request.project)
        return environment(path, files, request.project, false)
    }

    override suspend fun fixEnvironment(path: Path, files: List<String>, request: EnvironmentFixRequest): RunResponse {
        val build = runner ?: throw ToolException(409, "Nothing can run fixes here.")
        val current = environment(path, files, request.project, false)
        val candidate = current.checks.firstOrNull { it.key == request.key }
            ?: throw ToolException(404, "That check is no longer there.")
        val fix = candidate.fix?.run
            ?: throw ToolException(400, "This check has nothing to run: ${candidate.fix?.label ?: "it is ready"}.")
        // For project "app" and key "jdk" this gives "fix:app:jdk".
        val runId = "fix:${request.project.id}:${request.key}"
        val environment = readEnvironment(path, files, request.project)
        // In a Kotlin map sum the right side wins, so the read variables override the same keys in
        // the fix's own env.
        return build.startRun(path, runId, fix.copy(env = fix.env + environment))
    }

    override suspend fun runEnvironment(path: Path, files: List<String>, request: EnvironmentRunRequest): RunResponse {
        val build = runner ?: throw ToolException(409, "Nothing can run tasks here.")
        val definition = request.definition
        // The config is loaded from the project directory resolved against the root. Without a
        // loader there are no layers.
        val layers = configLoader?.load(path.resolve(request.project.dir).normalize()) ?: emptyMap()
        val environment = readEnvironment(path, files, request.project)
        // This local shadows the `runner` field; `build` holds the field's value.
        val runner = request.runner
        // Precedence rises from left to right. If a key is in all three maps, the value from
        // `environment` is used.
        if (runner == null) return build.startRun(path, request.key, definition.copy(env = layers + definition.env + environment))
        val standing = build.runConfigurations(path).firstOrNull { it.id == runner }?.definition
            ?: throw ToolException(404, "That runner is gone.")
        return try {
            // The runner's own variables win over the loaded ones.
            val base = layers.filterKeys { it !in standing.env }
            // The read variables are added after the filtered layers, so they win over them.
            build.launch(runner, base + environment, "It is running.")
        } catch (e: ToolException) {
            // A conflict means it is already running: stop it instead.
            if (e.getExitCode() != 409) throw e
            // The stop's response is returned in place of a launch.
            build.stopRun(runner)
        }
    }

    /**
     * The variables a run is handed: the stored values for the project, with the chosen value laid over them.
     */
    suspend fun readEnvironment(path: Path, files: List<String>, request: EnvironmentProjectRequest): Map<String, String> {
        // If there is no choice or it has no used value, only the stored values pass through the
        // overrides.
        val env = environment(path, files, request, false)
        val choice = env.choice
        val used = choice?.used ?: return collectChoices(path, request.id)
        // The pair is added last, so the chosen value replaces a stored value under the same kind
        // key.
        return EnvironmentOverrides.overlay(readConfigAsync(path, request.id) + (choice.kind to used))
    }

    /**
     * The stored values for the project, passed through the overrides.
     */
    suspend fun collectChoices(path: Path, id: String): Map<String, String> = EnvironmentOverrides.overlay(readConfigAsync(path, id))

    /**
     * The store read runs on the IO dispatcher and can be interrupted on cancellation.
     */
    suspend fun readConfigAsync(path: Path, id: String): Map<String, String> = runInterruptible(Dispatchers.IO) { readConfig(path, id) }

    private fun readConfig(path: Path, id: String): Map<String, String> = store.readValues(displayPath(path), id)

    /**
     * Resolving the real path makes links to one location share store keys. If resolution fails,
     * for example on a missing path, the path is used as given.
     */
    private fun displayPath(path: Path): String = runCatching { path.toRealPath() }.getOrDefault(path).toString()

    override fun close() = store.close()

    private fun applyChoice(path: Path, request: EnvironmentChoiceRequest) {
        // Writes under the same resolved path and project id that `readConfig` reads, so the next
        // read sees the choice.
        store.writeValue(displayPath(path), request.project.id, request.kind, request.value)
    }
}
