package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The run engine every run of the module goes through. It keeps each folder's run configurations,
 * starts a configuration's launch as a process in its folder with its environment, keeps each run
 * with its state ("running", then "exited", "failed", "stopped" or "launch_failed"), exit code, end
 * time and output, and stops runs. When a run starts, [listeners] may hand back a [RunListener]: its
 * definition is what runs, and it is given the run's output and its end.
 */
class BuildClient(private val clock: () -> Long = System::currentTimeMillis) : AutoCloseable {
    /** Who follows a run from its start; the module's start sets it once the build service exists. */
    @Volatile
    var listeners: RunListenerFactory? = null

    /** The runs kept, oldest first: every running one and the last [KEPT_RUNS] in all. */
    private val state = MutableStateFlow<List<RunResponse>>(emptyList())
    val runs: StateFlow<List<RunResponse>> = state.asStateFlow()

    /** Run configurations by root and id. */
    private val configurations = ConcurrentHashMap<Pair<String, String>, RunConfigurationResponse>()
    private val active = ConcurrentHashMap<String, ActiveRun>()
    private val logs = ConcurrentHashMap<String, MutableStateFlow<RunLog>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The output of a run so far, in the chunks it came in, and whether the run has ended. */
    private data class RunLog(val chunks: List<String> = emptyList(), val ended: Boolean = false)

    private class ActiveRun(val configuration: RunConfigurationResponse) {
        @Volatile var process: Process? = null
        @Volatile var stopped = false
    }

    /** The run configurations kept for the folder [path]. */
    suspend fun runConfigurations(path: Path): List<RunConfigurationResponse> =
        configurations.values.filter { it.root == path.toString() }.sortedBy { it.id }

    /**
     * Keeps [request] as the folder's run configuration [key] and starts it. The key makes the call
     * idempotent: while a run of the same configuration is still running, that run is returned.
     */
    suspend fun startRun(path: Path, key: String, request: RunConfigurationRequest): RunResponse {
        val configuration = RunConfigurationResponse(key, path.toString(), request, clock())
        configurations[path.toString() to key] = configuration
        running(configuration)?.let { return it }
        return start(configuration, emptyMap())
    }

    /**
     * Starts the kept run configuration [runnerId] with [env] laid over its own variables. A
     * configuration that is already running is refused with 409 and [message].
     */
    suspend fun launch(runnerId: String, env: Map<String, String>, message: String): RunResponse {
        val configuration = configurations.values.filter { it.id == runnerId }.maxByOrNull { it.updatedAt }
            ?: throw ToolException(404, "That runner is gone.")
        if (running(configuration) != null) throw ToolException(409, message)
        return start(configuration, env)
    }

    /**
     * Stops the run [id] (a run's id, or a run configuration's id for its running run) and its child
     * processes, and gives the run as it ended.
     */
    suspend fun stopRun(id: String): RunResponse {
        val run = active[id]?.let { id to it }
            ?: active.entries.firstOrNull { it.value.configuration.id == id }?.toPair()
            ?: return state.value.lastOrNull { it.id == id } ?: throw ToolException(404, "That run is no longer kept.")
        val (runId, running) = run
        running.stopped = true
        running.process?.let { process ->
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
        // A process that does not end on the polite signal within 5 seconds is killed.
        val ended = withTimeoutOrNull(5_000) { state.first { runs -> runs.none { it.id == runId && it.endedAt == null } } }
        if (ended == null) {
            running.process?.let { process ->
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
        }
        return state.first { runs -> runs.none { it.id == runId && it.endedAt == null } }.lastOrNull { it.id == runId }
            ?: throw ToolException(404, "That run is no longer kept.")
    }

    /**
     * The output of the run [runId], stdout and stderr merged: what it printed so far, then what it
     * prints, ending when the run ends.
     */
    fun runLog(runId: String): Flow<String> = flow {
        val log = logs[runId] ?: throw ToolException(404, "That run is no longer kept.")
        var sent = 0
        emitAll(
            log.transformWhile { current ->
                for (i in sent until current.chunks.size) emit(current.chunks[i])
                sent = current.chunks.size
                !current.ended
            },
        )
    }

    /** Stops every running run. */
    override fun close() {
        active.values.forEach { running ->
            running.stopped = true
            running.process?.let { process ->
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
        }
        scope.cancel()
    }

    private fun running(configuration: RunConfigurationResponse): RunResponse? {
        val id = active.entries.firstOrNull {
            it.value.configuration.id == configuration.id && it.value.configuration.root == configuration.root
        }?.key ?: return null
        return state.value.lastOrNull { it.id == id }
    }

    private fun start(configuration: RunConfigurationResponse, env: Map<String, String>): RunResponse {
        val definition = configuration.definition
        if (definition.launch.mode == "group") throw ToolException(400, "A group of runs is not started as one run.")
        val id = UUID.randomUUID().toString()
        val cwd = Path.of(configuration.root).resolve(definition.cwd).normalize()
        val started = RunResponse(id, "running", null, clock(), null, cwd.toString(), commandText(definition.launch))
        // A listener that fails is left out: the run goes on unfollowed.
        val listener = try {
            listeners?.resolve(configuration, started)
        } catch (e: Exception) {
            System.err.println("Runs: nothing follows the run of ${configuration.id}. ${e::class.simpleName}: ${e.message}")
            null
        }
        val running = ActiveRun(configuration)
        active[id] = running
        logs[id] = MutableStateFlow(RunLog())
        state.update { runs -> trim(runs + started) }
        val launched = listener?.definition ?: definition
        scope.launch { execute(id, running, started, launched, env, listener) }
        return started
    }

    /** Runs the launch, then each of its steps while they succeed, and records how the run ended. */
    private fun execute(
        id: String,
        running: ActiveRun,
        started: RunResponse,
        definition: RunConfigurationRequest,
        env: Map<String, String>,
        listener: RunListener?,
    ) {
        val launch = definition.launch
        val commands = listOf(commandLine(launch)) + launch.steps.map { listOf(launch.interpreter ?: "/bin/sh", "-c", it) }
        var exitCode: Int? = null
        var endState: String
        try {
            for (command in commands) {
                val builder = ProcessBuilder(command).directory(Path.of(started.cwd).toFile()).redirectErrorStream(true)
                builder.environment().putAll(definition.env + env)
                val process = builder.start()
                running.process = process
                if (running.stopped) process.destroy()
                process.inputStream.reader().use { reader ->
                    val buffer = CharArray(8192)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        append(id, String(buffer, 0, read), listener)
                    }
                }
                exitCode = process.waitFor()
                if (exitCode != 0 || running.stopped) break
            }
            endState = when {
                running.stopped -> "stopped"
                exitCode == 0 -> "exited"
                else -> "failed"
            }
        } catch (e: Exception) {
            append(id, "${e.message}\n", listener)
            // A run stopped while its output was read ended as stopped; only a run that never started a
            // process failed to launch, and a later step that cannot start fails the run.
            endState = when {
                running.stopped -> "stopped"
                exitCode == null -> "launch_failed"
                else -> "failed"
            }
        }
        val ended = started.copy(state = endState, exitCode = exitCode, endedAt = clock())
        // The listener takes the end in before the run shows as ended, so whoever waits for the end sees its work done.
        try {
            listener?.onRunFinished(ended)
        } catch (e: Exception) {
            System.err.println("Runs: the end of run $id was not taken in. ${e::class.simpleName}: ${e.message}")
        }
        active.remove(id)
        state.update { runs -> trim(runs.map { if (it.id == id) ended else it }) }
        logs[id]?.update { it.copy(ended = true) }
    }

    private fun append(id: String, text: String, listener: RunListener?) {
        logs[id]?.update { it.copy(chunks = it.chunks + text) }
        listener?.appendLog("output", text)
    }

    /** Keeps every running run and, of the others, the newest, [KEPT_RUNS] in all. */
    private fun trim(runs: List<RunResponse>): List<RunResponse> {
        var surplus = runs.size - KEPT_RUNS
        if (surplus <= 0) return runs
        return runs.filter { run ->
            val drop = surplus > 0 && run.endedAt != null
            if (drop) {
                surplus--
                logs.remove(run.id)
            }
            !drop
        }
    }

    private companion object {
        const val KEPT_RUNS = 100

        /** The process to start: exec mode runs the executable with its arguments, shell mode the shell text. */
        fun commandLine(launch: RunLaunch): List<String> = when (launch.mode) {
            "shell" -> listOf(launch.interpreter ?: "/bin/sh", "-c", launch.command.orEmpty())
            else -> listOfNotNull(launch.executable) + launch.args
        }

        fun commandText(launch: RunLaunch): String =
            (listOf(if (launch.mode == "shell") launch.command.orEmpty() else commandLine(launch).joinToString(" ")) + launch.steps)
                .joinToString(" && ")
    }
}
