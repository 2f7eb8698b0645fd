package app.build

import com.altatix.languagehost.ServerSyncTiming
import com.altatix.languageserver.SessionStatus
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** A server's adapter (by language id) and project. */
private typealias ServerKey = Pair<String, Path>

/**
 * The language host: runs one language server per adapter and project of the open folder, starts
 * it when it is first needed, tells how each one stands, and records each server's
 * project-loading periods through [recordTiming].
 */
class BuildLifecycle(
    private val openFolder: () -> Path?,
    private val recordTiming: suspend (ServerSyncTiming) -> Unit = {},
    private val adapters: List<LanguageAdapter> = listOf(LanguageAdapter.PYTHON, LanguageAdapter.RUFF, LanguageAdapter.CPP),
) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val starts = ConcurrentHashMap<ServerKey, Deferred<LanguageServerHandle?>>()
    private val running = ConcurrentHashMap<ServerKey, LanguageServerHandle>()

    /** Why a server is not running, kept until it runs again. */
    private val failures = ConcurrentHashMap<ServerKey, ServerState.Stopped>()
    private val timings = ConcurrentHashMap<ServerKey, ServerSyncTiming>()
    private val openFiles = ConcurrentHashMap.newKeySet<String>()
    private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Signals that a server started, stopped, or began or ended work. */
    fun updates(): Flow<Unit> = updates

    fun openRoot(): Path? = openFolder()

    fun adapters(): List<LanguageAdapter> = adapters

    fun adapterById(id: String): LanguageAdapter? = adapters.firstOrNull { it.languageId() == id }

    /** Every adapter whose server reads [file], the file's own first. */
    fun adaptersFor(file: String): List<LanguageAdapter> = adapters.filter { it.languageIdFor(file) != null }

    /** The adapter whose server checks [file]. */
    fun adapterFor(file: String): LanguageAdapter? = adaptersFor(file).firstOrNull()

    /** The adapters that read [file] besides its own. */
    fun otherAdapters(file: String): List<LanguageAdapter> = adaptersFor(file).drop(1)

    /** Waits for the servers being started, so what is shown next is where they settled. */
    suspend fun begin() {
        starts.values.forEach { it.join() }
    }

    /** The running server of [languageId] for [project], without starting one. */
    fun runningServer(languageId: String, project: Path): LanguageServerHandle? =
        running[languageId to normal(project)]?.takeIf { it.client.status.value.phase != SessionStatus.Phase.CLOSED }

    /** The running server of [adapter] for [project], started when there is none. */
    suspend fun resolveServer(adapter: LanguageAdapter, project: Path): ServerResolution =
        serverFor(adapter, project)?.let { ServerResolution.Resolved(it) }
            ?: ServerResolution.Unresolved(
                (serverState(adapter, project) as? ServerState.Stopped)?.reason
                    ?: "The ${adapter.displayName()} language server is not running.",
            )

    /** Starts the server of [adapter] for [workspace] unless it runs, and waits until it answers. */
    suspend fun open(adapter: LanguageAdapter, workspace: Path) {
        serverFor(adapter, workspace)
    }

    /** Starts the server of [adapter] for the open folder. */
    suspend fun start(adapter: LanguageAdapter) {
        open(adapter, openRoot() ?: throw LanguageException(409, "Open a folder first."))
    }

    /** Stops the server of [adapter] for [manifest]'s project and forgets why it last stopped, before a fresh start. */
    fun prepare(adapter: LanguageAdapter, manifest: Path) {
        val key = key(adapter, manifest)
        running[key]?.let(::release)
        failures.remove(key)
    }

    /** Starts the server of [adapter] for [manifest]'s project in the background when it is not running. */
    fun show(adapter: LanguageAdapter, manifest: Path) {
        if (runningServer(adapter.languageId(), manifest) == null) scope.launch { serverFor(adapter, manifest) }
    }

    /** Stops [session]'s server. */
    fun release(session: LanguageServerHandle) {
        running.remove(key(session.adapter, session.project), session)
        session.client.close()
        changed()
    }

    /** Stops every server of [workspace] and forgets why they stopped before. */
    fun forget(workspace: Path) {
        val project = normal(workspace)
        running.filterKeys { it.second == project }.values.forEach(::release)
        failures.keys.removeIf { it.second == project }
    }

    /** Stops a server that failed; the next request starts it again. */
    fun reportFailure(server: LanguageServerHandle) {
        failures[key(server.adapter, server.project)] = ServerState.Stopped(
            "The ${server.adapter.displayName()} language server failed and was stopped.",
            retryable = true,
        )
        release(server)
    }

    fun serverState(adapter: LanguageAdapter, workspace: Path): ServerState {
        val key = key(adapter, workspace)
        runningServer(key.first, key.second)?.let { return ServerState.Ready(it) }
        if (starts[key]?.isActive == true) return ServerState.Starting
        failures[key]?.let { return it }
        if (adapter.executable() == null) return notInstalled(adapter)
        return ServerState.Inactive
    }

    /** What the server of [adapter] lacks in [workspace], if anything. */
    fun problemFor(adapter: LanguageAdapter, workspace: Path): String? = adapter.problemFor(workspace)

    /** The last project-loading period of the server of [languageId] for [workspace]. */
    fun timingFor(languageId: String, workspace: Path): ServerSyncTiming? = timings[languageId to normal(workspace)]

    /** The resident memory of the server of [languageId] for [workspace], in megabytes, where the system tells it. */
    fun memoryFor(languageId: String, workspace: Path): Long? {
        val pid = runningServer(languageId, workspace)?.client?.pid ?: return null
        return runCatching {
            Files.readAllLines(Path.of("/proc/$pid/status")).firstOrNull { it.startsWith("VmRSS:") }
                ?.split(Regex("\\s+"))?.get(1)?.toLong()?.div(1024)
        }.getOrNull()
    }

    fun markOpen(file: String) {
        openFiles += file
    }

    /** Closes [file] on every running server. */
    fun markClosed(file: String) {
        if (!openFiles.remove(file)) return
        val root = openRoot() ?: return
        val uri = root.resolve(file.trimStart('/')).normalize().toUri().toString()
        running.values.forEach { it.client.closeDocument(uri) }
    }

    override fun close() {
        running.values.forEach(::release)
        scope.cancel()
    }

    private suspend fun serverFor(adapter: LanguageAdapter, project: Path): LanguageServerHandle? {
        val key = key(adapter, project)
        runningServer(key.first, key.second)?.let { return it }
        // Lazy, so the entry is in place before the start can end and remove it.
        val start = starts.computeIfAbsent(key) { scope.async(start = CoroutineStart.LAZY) { launchServer(adapter, key) } }
        start.invokeOnCompletion { starts.remove(key, start) }
        if (start.start()) changed()
        return start.await()
    }

    private suspend fun launchServer(adapter: LanguageAdapter, key: ServerKey): LanguageServerHandle? {
        val program = adapter.executable()
        if (program == null) {
            failures[key] = notInstalled(adapter)
            return null
        }
        val startedAt = System.currentTimeMillis()
        val client = try {
            LanguageServerClient.start(listOf(program.toString()) + adapter.command.drop(1), key.second)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failures[key] = ServerState.Stopped(
                "The ${adapter.displayName()} language server did not start: ${e.message}",
                retryable = true,
            )
            record(key, "start", startedAt, null, "failed")
            changed()
            return null
        }
        failures.remove(key)
        record(key, "start", startedAt, null, "ready")
        val handle = LanguageServerHandle(adapter, key.second, client)
        running[key] = handle
        watch(key, handle)
        changed()
        return handle
    }

    /**
     * Records each period the server is busy as a "load" timing, and why it stopped when it stops
     * without being asked to.
     */
    private fun watch(key: ServerKey, handle: LanguageServerHandle) = scope.launch {
        var since: Long? = null
        var task: String? = null
        val busy = launch {
            handle.client.readiness.collect { readiness ->
                val began = since
                if (readiness.busy && began == null) {
                    since = System.currentTimeMillis()
                    task = readiness.task
                } else if (!readiness.busy && began != null) {
                    since = null
                    record(key, "load", began, task, "done")
                }
                changed()
            }
        }
        handle.client.awaitClosed()
        busy.cancelAndJoin()
        since?.let { record(key, "load", it, task, "stopped") }
        if (running.remove(key, handle)) {
            failures[key] = ServerState.Stopped(handle.client.status.value.reason, retryable = true)
        }
        changed()
    }

    private suspend fun record(key: ServerKey, kind: String, startedAt: Long, task: String?, outcome: String) {
        val folder = openRoot()?.takeIf { key.second.startsWith(it) } ?: key.second
        val timing = ServerSyncTiming(folder, key.second, key.first, kind, startedAt, System.currentTimeMillis(), task, outcome)
        timings[key] = timing
        try {
            recordTiming(timing)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("Language host: the ${key.first} timing for ${key.second} was not stored: $e")
        }
    }

    private fun notInstalled(adapter: LanguageAdapter) = ServerState.Stopped(
        "${adapter.command.first()} is not installed. Install it with: ${adapter.installHint}",
        retryable = false,
    )

    private fun changed() {
        updates.tryEmit(Unit)
    }

    private fun key(adapter: LanguageAdapter, project: Path): ServerKey = adapter.languageId() to normal(project)

    private fun normal(path: Path): Path = path.toAbsolutePath().normalize()
}
