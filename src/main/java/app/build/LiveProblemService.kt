package app.build

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.response.FixResponse
import com.altatix.client.response.LiveCheckResponse
import com.altatix.client.response.LiveEditResponse
import com.altatix.client.response.LiveFixResponse
import com.altatix.client.response.LiveFixedResponse
import com.altatix.client.response.LiveFixesResponse
import com.altatix.client.response.LiveProblemsResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.codewriter.Author
import com.altatix.languageserver.DocumentDiagnostics
import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SessionStatus
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

/**
 * Follows open files on their language servers, publishes the problems they report,
 * and lists and applies the fixes they offer.
 */
class LiveProblemService(
    private val editor: BuildLifecycle,
    private val documents: DocumentSaver,
    private val checkers: List<DiagnosticFixer>,
    /** Null means there is nothing for the command fixes to run. */
    private val commands: BuildClient?,
) : LiveCheckService {
    /**
     * SupervisorJob means one failed polling or watching job does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * tryEmit never fails here: with no replay, emissions made while nobody collects are lost. A
     * subscriber that falls more than 256 responses behind loses the oldest ones.
     */
    private val problems = MutableSharedFlow<LiveProblemsResponse>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** One entry per combination of a document and the language server that works on it. */
    private val sessions = ConcurrentHashMap<String, LiveDocument>()
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * One watcher per language server client, started the first time it is needed and
     * shared by every session opened on it since.
     */
    private val serverJobs = ConcurrentHashMap<LanguageServerClient, Job>()

    /** Fixes most recently listed for a file, waiting to be applied. */
    private val pendingFixes = ConcurrentHashMap<String, FixBatch>()

    /**
     * Fixes most recently listed for a file that are done by running a task, by id,
     * with the opened folder they run in.
     */
    private val lastFixes = ConcurrentHashMap<String, Pair<java.nio.file.Path, MutableMap<String, FixResponse>>>()

    /** The last check request for each open document, by uri. */
    private val pendingChecks = ConcurrentHashMap<String, LiveCheckRequest>()

    /** Last published problems per file, so unchanged sets are not sent again. */
    private val lastProblems = ConcurrentHashMap<String, Pair<Long, List<ProblemResponse>>>()

    /**
     * Project and language server pairs whose server is being started in the background,
     * so the same pair is not started again while the first one runs.
     */
    private val runningKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * One counter numbers both the command fixes and the server fixes, for every file. Ids
     * therefore never collide, and liveFix can look an id up across all files without knowing
     * which file it came from.
     */
    private val fixCounter = AtomicLong()

    /** The opened folder problems were last published for. */
    private val currentRoot = AtomicReference<java.nio.file.Path?>()

    override fun liveProblems(): Flow<LiveProblemsResponse> = problems.asSharedFlow()

    override suspend fun liveCheck(request: LiveCheckRequest): LiveCheckResponse {
        val ctx = resolveContext(request.file) ?: return LiveCheckResponse("none")
        editor.markOpen(request.file)
        // Stored before the server is resolved, so a background start in startCheck checks the
        // newest text for this uri once the server is up.
        pendingChecks[ctx.uri] = request
        val language = ctx.adapter.languageName(request.file)

        return when (val state = editor.resolveServer(ctx.adapter, ctx.project)) {
            is ServerResolution.Resolved -> {
                val server = state.server
                val response = try {
                    runCheck(ctx, server, request)
                    val readiness = server.client.readiness.value
                    // A busy server with no named task is described as loading the project.
                    val workingOn = if (readiness.busy) readiness.task ?: "Loading the project" else null
                    LiveCheckResponse("checking", language, workingOn = workingOn)
                } catch (e: LanguageServerFailure) {
                    LiveCheckResponse("unavailable", language, failureMessage(e, ctx.adapter, server, language))
                }
                // A language that does not own the folder still belongs to the file.
                checkAdapters(ctx, request)
                response
            }

            is ServerResolution.Unresolved -> {
                // Problems of other languages show up even when this one could not start.
                checkAdapters(ctx, request)
                // The state is read after the resolve attempt so the install flag reflects that
                // attempt.
                val final = editor.serverState(ctx.adapter, ctx.project)
                LiveCheckResponse(
                    status = "unavailable",
                    language = language,
                    message = state.message,
                    installActionAvailable = (final as? ServerState.Stopped)?.canInstall == true,
                )
            }
        }
    }

    override suspend fun liveFixes(request: LiveFixesRequest): LiveFixesResponse {
        val ctx = resolveContext(request.file) ?: return LiveFixesResponse()
        val scope = Range(
            Position(request.line, request.character),
            Position(request.endLine, request.endCharacter),
        )

        val primary = editor.resolveServer(ctx.adapter, ctx.project)
        val resolved = (primary as? ServerResolution.Resolved)?.server
        // Only ready, non-dirty sessions on this uri count, and only while the running server's
        // client is the same object the session was opened on. Sessions left over from a restarted
        // server are skipped.
        val counterparts = sessions.values
            .filter {
                it.state.uri == ctx.uri && it.adapterId != ctx.adapter.languageId() && !it.isDirty && it.client.status.value.phase == SessionStatus.Phase.READY
            }
            .mapNotNull { other ->
                editor.adapterById(other.adapterId)?.let { withAdapter(ctx, it) to other }
            }
            .mapNotNull { (otherCtx, other) ->
                val otherServer = editor.runningServer(otherCtx.adapter.languageId(), otherCtx.project)
                if (otherServer != null && otherServer.client === other.client) otherCtx to otherServer else null
            }

        if (resolved == null && counterparts.isEmpty()) {
            return LiveFixesResponse(message = (primary as? ServerResolution.Unresolved)?.message)
        }

        var unavailable: String? = null
        val entries = ArrayList<FixBatch.FixEntry>()
        if (resolved != null) {
            val language = ctx.adapter.languageName(request.file)
            val provider = resolved.client.capabilities.codeActions
            if (provider == null) {
                unavailable = "The $language language server offers no fixes."
            } else {
                try {
                    entries += collectFixes(ctx, resolved, request, scope)
                } catch (e: LanguageServerFailure) {
                    when (e.kind) {
                        // A position outside the file is a caller error and fails the request with
                        // 400.
                        LanguageServerFailure.Kind.INVALID_POSITION -> throw ToolException(
                            400,
                            "That place is outside the file.",
                        )

                        LanguageServerFailure.Kind.STALE_DOCUMENT -> Unit // The file changed while it was checked.
                        else -> if (!isRetryable(e)) unavailable = failureMessage(e, ctx.adapter, resolved, language)
                    }
                }
            }
        }
        // A language that owns the folder too offers fixes for the same line.
        for ((otherCtx, otherServer) in counterparts) {
            if (otherServer.client.capabilities.codeActions == null) continue
            try {
                entries += collectFixes(otherCtx, otherServer, request, scope)
            } catch (e: LanguageServerFailure) {
                // Failures from these extra servers never become the reply's message. Anything
                // other than a stale document, a bad position or an overtaken request is only
                // logged.
                if (e.kind == LanguageServerFailure.Kind.STALE_DOCUMENT ||
                    e.kind == LanguageServerFailure.Kind.INVALID_POSITION ||
                    isRetryable(e)
                ) {
                    continue
                }

                System.err.println(
                    "Live problems: the ${otherCtx.adapter.displayName()} server could not list fixes for ${request.file}: $e",
                )
            }
        }
        // Fixes the server marks as preferred come first, then quick fixes.
        val entriesSorted = entries.sortedWith(
            compareBy<FixBatch.FixEntry>(
                { !it.action.isRight || it.action.right.isPreferred != true },
                { !(it.action.isRight && (it.action.right.kind ?: "").startsWith("quickfix")) },
            ),
        )

        val commandFixes = collectCommandFixes(ctx, request, scope)
        val commandFixesById = LinkedHashMap<String, FixResponse>()
        for (fix in commandFixes) {
            commandFixesById["fix-${fixCounter.incrementAndGet()}"] = fix
        }
        // Replaced even when empty, so ids listed earlier for this file stop resolving in liveFix.
        lastFixes[request.file] = ctx.root to commandFixesById

        // The failure message is returned only when nothing at all could be listed. Otherwise the
        // fixes that were found win.
        if (entriesSorted.isEmpty() && commandFixesById.isEmpty() && unavailable != null) {
            return LiveFixesResponse(message = unavailable)
        }
        val byId = LinkedHashMap<String, FixBatch.FixEntry>()
        for (entry in entriesSorted) {
            byId["fix-${fixCounter.incrementAndGet()}"] = entry
        }
        pendingFixes[request.file] = FixBatch(request.file, ctx.root, byId)

        // Command fixes come first and are marked as preferred quick fixes.
        return LiveFixesResponse(
            fixes = commandFixesById.map { (id, fix) ->
                LiveFixResponse(id, fix.label, "quickfix", true, fix.command)
            } + byId.map { (id, entry) ->
                val action = entry.action
                if (action.isLeft) {
                    LiveFixResponse(id, action.left.title)
                } else {
                    LiveFixResponse(id, action.right.title, action.right.kind, action.right.isPreferred == true)
                }
            },
        )
    }

    private suspend fun collectCommandFixes(
        context: DocumentContext,
        request: LiveFixesRequest,
        scope: Range,
    ): List<FixResponse> {
        // With no checkers or nothing to run them, the diagnostics are never waited on.
        if (checkers.isEmpty() || commands == null) return emptyList()
        val doc = sessions[sessionKey(context.uri, context.adapter.languageId())]
        val diagnostics = if (doc != null) awaitDiagnostics(doc) else emptyList()
        val inContext = diagnostics.filter { DiagnosticMapper.overlapsRange(it, scope) }
        if (inContext.isEmpty()) return emptyList()

        return try {
            runInterruptible(Dispatchers.IO) { collectFromCheckers(context, request, inContext) }
                .filter { it.run != null }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            System.err.println("Live problems: the command fixes for ${request.file} could not be worked out: $e")
            emptyList()
        }
    }

    private fun collectFromCheckers(
        context: DocumentContext,
        request: LiveFixesRequest,
        inContext: List<Diagnostic>,
    ): List<FixResponse> =
        checkers.flatMap {
            it.fixDiagnostics(context.root, context.file, request.text, inContext)
        }

    override suspend fun liveFix(request: LiveFixRequest): LiveFixedResponse {
        val commandFix = lastFixes.values.firstNotNullOfOrNull { (folder, fixes) ->
            fixes[request.id]?.let { folder to it }
        }
        if (commandFix != null) {
            val (root, fix) = commandFix
            val run = fix.run ?: throw ToolException(
                409,
                "The code changed since the fixes were listed. Ask for them again.",
            )
            val client = commands ?: throw ToolException(409, "Nothing can run fixes here.")
            val issue = fix.command ?: fix.label
            val source = "fix:live:$issue"
            return LiveFixedResponse(fix = client.startRun(root, source, run))
        }

        val batch = pendingFixes.values.firstOrNull { it.fixes.containsKey(request.id) }
            ?: throw ToolException(409, "The code changed since the fixes were listed. Ask for them again.")
        val entry = batch.fixes.getValue(request.id)
        // Each entry keeps the client and document state it was listed against, so edits worked
        // out for an older text are refused.
        if (!entry.source.isCurrent(entry.scope)) {
            throw ToolException(409, "The code changed since the fixes were listed. Ask for them again.")
        }

        val editSet = try {
            entry.source.resolveEdits(entry.action)
        } catch (e: LanguageServerFailure) {
            throw ToolException(
                422,
                when (e.kind) {
                    // A failure counts as being about files only if its message contains "file".
                    LanguageServerFailure.Kind.UNSUPPORTED -> if ("file" in (e.message ?: "")) {
                        "This fix creates, renames or deletes a file, which is not done from here yet."
                    } else {
                        "This fix needs something the editor does not do yet."
                    }

                    LanguageServerFailure.Kind.TIMEOUT -> "The language server did not answer in time. Try again."
                    else -> "The language server could not work this fix out. Try again."
                },
            )
        }
        // The two-argument remove drops the batch only if it is still the one stored for its file;
        // a listing made meanwhile is kept. The batch is removed only after the edits resolved, so
        // a failed resolve can be tried again with the same id.
        pendingFixes.remove(batch.file, batch)
        return applyEdits(batch, entry, editSet)
    }

    override suspend fun closeFile(file: String) {
        val root = editor.openRoot() ?: return
        editor.markClosed(file)
        // This builds the uri the same way resolveContext does. Keys are the uri followed by a
        // newline and the adapter id, so the newline stops "a.kt" from also matching "a.kts".
        val uri = root.resolve(file.trimStart('/')).normalize().toUri().toString()
        fun underFolder(key: String) = key.startsWith("$uri\n")
        sessions.keys.removeIf(::underFolder)
        jobs.keys.filter(::underFolder).forEach { jobs.remove(it)?.cancel() }
        pendingChecks.remove(uri)
        lastProblems.remove(uri)
        pendingFixes.remove(file)
        lastFixes.remove(file)
    }

    fun dispose() {
        scope.cancel()
    }

    private fun resolveContext(file: String): DocumentContext? {
        // getAndSet makes the first call after a change of opened folder clear everything kept for
        // the old one.
        val root = editor.openRoot() ?: return null
        // Everything kept for another opened folder is dropped.
        if (currentRoot.getAndSet(root) != root) resetState()
        val adapter = editor.adapterFor(file) ?: return null
        val path = root.resolve(file.trimStart('/')).normalize()
        // This rejects paths that ".." takes outside the folder, and the folder itself.
        if (!path.startsWith(root) || path == root) return null
        return DocumentContext(root, path, adapter, adapter.pathResolver()(root, path), path.toUri().toString())
    }

    private fun withAdapter(context: DocumentContext, adapter: LanguageAdapter): DocumentContext =
        DocumentContext(
            context.root,
            context.file,
            adapter,
            adapter.pathResolver()(context.root, context.file),
            context.uri,
        )

    /**
     * Started servers, their watchers and runningKeys are kept; they are per server, not per
     * folder.
     */
    private fun resetState() {
        sessions.clear()
        pendingFixes.clear()
        lastFixes.clear()
        pendingChecks.clear()
        lastProblems.clear()
        jobs.values.forEach { it.cancel() }
        jobs.clear()
    }

    /** Hands the file to the other language servers that work on it. */
    private suspend fun checkAdapters(context: DocumentContext, request: LiveCheckRequest) {
        if (PathFilter.isExcluded(request.file)) return
        for (adapter in editor.otherAdapters(request.file)) {
            val adapterContext = withAdapter(context, adapter)
            val key = sessionKey(adapterContext.uri, adapter.languageId())
            // supportsProject runs on the IO pool so it may block without holding up Default
            // threads.
            val supported = runInterruptible(Dispatchers.IO) { acceptsProject(adapter, adapterContext) }
            if (!supported) {
                // The adapter's problems disappear only if a session existed. The remaining
                // sessions on the uri are republished without them; if none remain, nothing is
                // sent.
                if (sessions.remove(key) != null) {
                    // The document's problems are published again without this adapter's.
                    sessions.values.firstOrNull { it.state.uri == adapterContext.uri }
                        ?.let(::emitProblems)
                }
                continue
            }
            val server = editor.runningServer(adapter.languageId(), adapterContext.project)
            if (server != null) {
                checkSafely(adapterContext, server, request)
            } else {
                startCheck(adapterContext)
            }
        }
    }

    /**
     * Starts the language server for a project in the background, once per project and
     * language at a time, and checks the document with it when it is up.
     */
    private fun startCheck(context: DocumentContext) {
        val key = sessionKey(context.project.toString(), context.adapter.languageId())
        // add returns false while a start for this project and adapter is already running. The
        // finally block frees the key on any outcome, so a later check can try again.
        if (!runningKeys.add(key)) return
        scope.launch {
            try {
                val server = (editor.resolveServer(context.adapter, context.project) as? ServerResolution.Resolved)
                    ?.server ?: return@launch
                // This reads the latest request when the server is ready, not the one that caused
                // the start. After closeFile removed it, nothing is checked.
                val request = pendingChecks[context.uri] ?: return@launch
                checkSafely(context, server, request)
            } finally {
                runningKeys.remove(key)
            }
        }
    }

    /** Runs one check and logs what fails instead of throwing it. */
    private suspend fun checkSafely(
        context: DocumentContext,
        server: LanguageServerHandle,
        request: LiveCheckRequest,
    ) {
        try {
            runCheck(context, server, request)
        } catch (e: LanguageServerFailure) {
            when (e.kind) {
                LanguageServerFailure.Kind.STALE_DOCUMENT,
                LanguageServerFailure.Kind.LIMIT,
                LanguageServerFailure.Kind.TIMEOUT,
                -> Unit

                else -> {
                    System.err.println(
                        "Live problems: the ${context.adapter.displayName()} server failed on ${request.file}: $e",
                    )
                    editor.reportFailure(server)
                }
            }
        }
    }

    /** Checks one file with one language server and follows the session for changes. */
    private suspend fun runCheck(
        context: DocumentContext,
        server: LanguageServerHandle,
        request: LiveCheckRequest,
    ) {
        val session = ensureSession(context, server, request.file, request.text, request.revision)
        // Servers that are asked for problems get their own polling job; the rest are read from
        // what they already published.
        if (server.client.pullsDiagnostics) {
            // A server that is asked for problems is asked from a job of its own.
            launchSession(session)
        } else {
            // Whatever the server already published for the document is used now.
            server.client.diagnosticsFor(context.uri)?.let { onDiagnostics(server.client, it) }
        }
    }

    /** Opens the file on a language server and makes the session that follows it. */
    private suspend fun ensureSession(
        context: DocumentContext,
        server: LanguageServerHandle,
        file: String,
        text: String,
        revision: Long,
    ): LiveDocument {
        val client = server.client
        server.markUsed()
        // The server's published problems are followed before the document is opened on it.
        watchClient(client)

        val key = sessionKey(context.uri, context.adapter.languageId())
        // A file the adapter has no id for falls back to its first language id. An adapter with no
        // ids at all would make first() throw.
        val document = context.adapter.languageIdFor(file) ?: context.adapter.languageIds.values.first()
        val state = client.openDocument(context.uri, document, text)
        val existing = sessions[key]
        // An existing session is reused only if it is on the same client, has the same version, is
        // still current on that client, and has already received problems. Its diagnostics are
        // then carried over and the new session starts ready.
        val finished = existing != null && existing.client === client &&
            existing.state.version == state.version && client.isCurrent(existing.state) &&
            existing.ready.isCompleted
        // Keep what was found before rather than showing an empty list until the
        // server has caught up with the latest version.
        val previous = if (finished) existing else null
        val session = LiveDocument(
            file = file,
            revision = revision,
            client = client,
            state = state,
            languageId = context.adapter.languageName(file),
            adapterId = context.adapter.languageId(),
            isDirty = !context.adapter.isLive,
            startMark = TimeSource.Monotonic.markNow(),
            filter = if (context.adapter.findConfig(context.project) != null) {
                context.adapter.isIgnored
            } else {
                null
            },
            diagnostics = previous?.diagnostics ?: emptyList(),
            problems = previous?.problems ?: existing?.problems ?: emptyList(),
        )
        if (previous != null) session.ready.complete(Unit)
        sessions[key] = session
        return session
    }

    /** The session's problems, asked for or waited on when there are none yet. */
    private suspend fun awaitDiagnostics(doc: LiveDocument): List<Diagnostic> {
        if (doc.ready.isCompleted) return doc.diagnostics
        if (doc.client.pullsDiagnostics) {
            try {
                val list = doc.client.pullDiagnostics(doc.state)
                if (list != null) publish(doc, list)
            } catch (e: LanguageServerFailure) {
                // A stale document is rethrown so the caller sees it. Other failures fall through
                // and return whatever diagnostics exist, possibly none.
                if (e.kind == LanguageServerFailure.Kind.STALE_DOCUMENT) throw e
            }
        } else {
            // This waits at most READY_WAIT; after that the possibly empty list is returned.
            withContext(Dispatchers.Default) { TimeoutWait(doc).runWithTimeout(this) }
        }
        return doc.diagnostics
    }

    /**
     * Asks a language server that does not publish on its own for the document's
     * problems. Returns false when the request was overtaken by a change.
     */
    private suspend fun refreshSession(session: LiveDocument): Boolean {
        return try {
            val list = session.client.pullDiagnostics(session.state)
            if (list != null) publish(session, list)
            true
        } catch (e: LanguageServerFailure) {
            // Overtaken requests return false so the caller asks again. Any other failure ends the
            // polling job.
            if (!isRetryable(e)) throw e
            false
        }
    }

    private fun launchSession(session: LiveDocument) {
        val key = sessionKey(session.state.uri, session.adapterId)
        // The job starts lazy so it is stored in jobs, and any earlier job for the key is
        // cancelled, before it can run. Without that, a job that ended at once could remove its
        // entry before the put and leave a finished job in the map. invokeOnCompletion removes the
        // entry only while it still holds this job, never a newer one.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Asked again after a short wait for as long as requests are overtaken.
            delay(POLL_DELAY)
            CheckLoop(session).runCheck(this)
        }
        jobs.put(key, job)?.cancel()
        job.invokeOnCompletion { jobs.remove(key, job) }
        job.start()
    }

    private fun watchClient(server: LanguageServerClient) {
        serverJobs.computeIfAbsent(server) {
            // UNDISPATCHED starts collecting before computeIfAbsent returns, so the collector is
            // running before ensureSession opens the document. computeIfAbsent keeps it to one
            // collector per client, however many sessions share it.
            val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                DiagnosticsCollector(server).collectDiagnostics(this)
            }
            scope.launch { SessionStopper(server).stopJobs(this) }
            job
        }
    }

    private fun onDiagnostics(server: LanguageServerClient, diagnostics: DocumentDiagnostics) {
        val session = sessions.values.firstOrNull {
            it.state.uri == diagnostics.uri && it.client === server
        } ?: return
        // Problems written against an older copy of the document do not describe the
        // file that is shown.
        val version = diagnostics.version
        // Problems without a version are accepted as they are.
        if (version != null && version != session.state.version) return
        publish(session, diagnostics.diagnostics)
    }

    private fun publish(session: LiveDocument, diagnostics: List<Diagnostic>) {
        // A session that was replaced for its document no longer publishes.
        if (sessions[sessionKey(session.state.uri, session.adapterId)] !== session) return
        session.diagnostics = diagnostics
        session.ready.complete(Unit)
        val responses = (session.filter?.let { ignored ->
            diagnostics.filterNot(ignored)
        } ?: diagnostics).let { DiagnosticMapper.toProblemResponses(session.file, session.languageId, it) }
        session.problems = responses
        emitProblems(session)
    }

    private fun emitProblems(session: LiveDocument) {
        val uri = session.state.uri
        // Every session on the document adds its problems to one list.
        val group = sessions.values.filter { it.state.uri == uri }
            .sortedWith(BusyFirstComparator().thenBy { it.adapterId })
        if (group.isEmpty()) return
        val merged = group.flatMap { it.problems }.sortedWith(
            compareBy<ProblemResponse> { it.line }.thenBy { it.column },
        )
        // The reply carries the highest revision among the document's sessions.
        val version = group.maxOf { it.revision }
        val changed = lastProblems.put(uri, version to merged)
        // put returns the previous pair, and Pair equality compares both the revision and the
        // whole list. A set equal to the last one sent for the uri is not emitted again.
        if (changed == version to merged) return

        // A language is named only once its session has reported, or when it is dirty.
        val languages = group.filter { it.ready.isCompleted || it.isDirty }
            .map { it.languageId }
            .distinct()
            .joinToString(", ")
        problems.tryEmit(
            LiveProblemsResponse(
                session.file,
                version,
                languages,
                merged,
                session.startMark.elapsedNow().inWholeMilliseconds,
            ),
        )
    }

    /**
     * Applies the requested edits together with the ones the server asked for in
     * other files. Every result is checked against the text it was worked out on;
     * a stale edit fails here rather than writing over the wrong place.
     */
    private suspend fun applyEdits(
        batch: FixBatch,
        entry: FixBatch.FixEntry,
        editSet: List<DocumentEdits>,
    ): LiveFixedResponse {
        // Uris that resolve to the same path share one buffer, so their edits are applied one
        // after another.
        val buffers = mutableMapOf<String, VersionedText>()
        val edits = editSet.mapNotNull { (documentUri, documentEdits) ->
            if (documentUri == entry.scope.uri) {
                // Edits to the document the fix was asked for go back to the editor.
                documentEdits.map { edit ->
                    LiveEditResponse(
                        edit.range.start.line,
                        edit.range.start.character,
                        edit.range.end.line,
                        edit.range.end.character,
                        edit.newText.orEmpty(),
                    )
                }
            } else {
                // Edits to other files are applied to their saved text.
                val path = toRelativePath(batch.root, documentUri)
                    ?: throw ToolException(
                        422,
                        "This fix changes a file outside the open folder, which is not done from here.",
                    )
                val buffer = buffers.getOrPut(path) {
                    val copy = documents.readFile(path)
                    // The server's copy of the file must match what is saved.
                    val memory = entry.source.bufferText(documentUri)
                    // Line endings in the server's copy are normalised before the comparison; the
                    // saved text is compared as read.
                    if (memory != null && memory.replace("\r\n", "\n") != copy.text) {
                        throw ToolException(
                            409,
                            "$path has changes that are not saved. Save it, then choose the fix again.",
                        )
                    }
                    VersionedText(copy.version, copy.text)
                }
                buffer.text = try {
                    TextApplier.applyEdits(buffer.text, documentEdits)
                } catch (e: LanguageServerFailure) {
                    throw ToolException(409, "$path changed since the fix was worked out. Choose the fix again.")
                }
                null
            }
        }.flatten()

        // Written only once everything has been worked out, so a file on disk is
        // never left changed by a fix that did not finish.
        buffers.forEach { (path, buffer) -> documents.save(path, buffer.text, buffer.version, Author.USER) }

        return LiveFixedResponse(edits, buffers.keys.toList())
    }

    private fun toRelativePath(root: java.nio.file.Path, uri: String): String? {
        val file = runCatching { java.nio.file.Path.of(URI(uri)).normalize() }.getOrNull()
            ?: return null
        return if (file.startsWith(root) && file != root) {
            root.relativize(file).joinToString("/")
        } else {
            null
        }
    }

    private fun failureMessage(
        failure: LanguageServerFailure,
        adapter: LanguageAdapter,
        server: LanguageServerHandle,
        language: String,
    ): String = when (failure.kind) {
        LanguageServerFailure.Kind.UNSUPPORTED -> "The $language language server does not check files as they are typed."

        LanguageServerFailure.Kind.TIMEOUT ->
            "The $language language server did not answer in time. It may still be loading the project."

        LanguageServerFailure.Kind.LIMIT ->
            "This file is too large for the $language language server to check as you type."

        else -> {
            // Besides building the message, this logs the failure and reports the server.
            System.err.println("Live problems: the $language language server failed: $failure")
            editor.reportFailure(server)
            "The $language language server stopped. It starts again with the next change."
        }
    }

    /** Whether a failure is one a server answers with when a request was overtaken by a change. */
    private fun isRetryable(failure: LanguageServerFailure): Boolean {
        // Only remote errors whose code means content modified or server cancelled count.
        if (failure.kind != LanguageServerFailure.Kind.REMOTE) return false
        return failure.code in retryableCodes
    }

    /** Whether the adapter works on the project the file belongs to. */
    private fun acceptsProject(
        adapter: LanguageAdapter,
        context: DocumentContext,
    ): Boolean = adapter.supportsProject(context.project)

    /**
     * Asks the server for the fixes that apply to a range, waiting for the problems
     * found in that range first so it can see them as well.
     */
    private suspend fun collectFixes(
        context: DocumentContext,
        server: LanguageServerHandle,
        request: LiveFixesRequest,
        scope: Range,
    ): List<FixBatch.FixEntry> {
        val session = ensureSession(context, server, request.file, request.text, request.revision)
        val client = server.client
        val inContext = awaitDiagnostics(session).filter { DiagnosticMapper.overlapsRange(it, scope) }
        return client.codeActions(session.state, scope, inContext).map {
            // The client and document state are kept for the currency check and edit resolution in
            // liveFix.
            FixBatch.FixEntry(server.client, session.state, it)
        }
    }

    /** Asks the server about this document's problems, and asks once more if that answer may not be final. */
    private inner class CheckLoop(private val doc: LiveDocument) {
        suspend fun runCheck(scope: CoroutineScope) {
            try {
                // If it's asking the server for problems now, we'll have to ask AGAIN once
                // that's answered: it was asked from an older version of the program.
                val askedWhileBusy = doc.client.readiness.value.busy
                val result = refreshSession(doc)
                // Busy is checked both before and after the first check, so a check that
                // overlapped busy work in either place gets one more ask.
                if (askedWhileBusy || doc.client.readiness.value.busy) {
                    doc.client.readiness.first { !it.busy }
                    refreshSession(doc)
                } else if (!result) {
                    // The first check did not settle it: wait a little and ask once more.
                    delay(POLL_DELAY)
                    refreshSession(doc)
                }
            } catch (failure: CancellationException) {
                // Cancellation must be rethrown so the coroutine actually stops and is not
                // swallowed by the failure handling below.
                throw failure
            } catch (outdated: LanguageServerFailure) {
                // Stale or closed documents and failures handled elsewhere are not reported.
                if (outdated.kind != LanguageServerFailure.Kind.STALE_DOCUMENT
                    && outdated.kind != LanguageServerFailure.Kind.CLOSED
                    && !isRetryable(outdated)
                ) {
                    System.err.println(
                        "Live problems: the ${doc.languageId} language server " +
                                "could not be asked about ${doc.state.uri}: $outdated"
                    )
                }
            }
        }
    }

    class BusyFirstComparator : Comparator<LiveDocument> {
        override fun compare(
            a: LiveDocument,
            b: LiveDocument,
        ) =
            compareValues(!a.isDirty, !b.isDirty)
    }

    /** Waits until the document is ready, giving up after the ready timeout. */
    private inner class TimeoutWait(private val doc: LiveDocument) {
        suspend fun runWithTimeout(scope: CoroutineScope): Unit? {
            // Gives null on timeout and Unit once ready.
            return withTimeoutOrNull(READY_WAIT) {
                doc.ready.await()
            }
        }
    }

    private inner class SessionStopper(private val provider: LanguageServerClient) {
        suspend fun stopJobs(scope: CoroutineScope,) {
            // Suspends until the phase leaves READY; if no job is stored for this provider,
            // nothing is cancelled.
            provider.status.first { it.phase != SessionStatus.Phase.READY }
            serverJobs.remove(provider)
                ?.cancel()
        }
    }

    private inner class DiagnosticsCollector(private val provider: LanguageServerClient) {
        suspend fun collectDiagnostics(scope: CoroutineScope,) {
            // Handles keys one at a time, in order; returns only when the flow ends.
            provider.publishedDiagnostics.collect { key ->
                onDiagnostics(provider, key)
            }
        }
    }

    /** A file resolved against the opened folder and the adapter that works on it. */
    private class DocumentContext(
        val root: Path,
        val file: Path,
        val adapter: LanguageAdapter,
        val project: Path,
        val uri: String,
    )

    /** The saved text of a file a fix changes, with the version it was read at. */
    private class VersionedText(val version: String, var text: String)

    private companion object {
        /** How long fixes wait for a server to publish problems for a document. */
        val READY_WAIT = 800.toDuration(DurationUnit.MILLISECONDS)

        /** How long a session waits before it asks its server again. */
        val POLL_DELAY = 150.toDuration(DurationUnit.MILLISECONDS)

        val retryableCodes = setOf(
            ResponseErrorCode.ContentModified.value,
            ResponseErrorCode.ServerCancelled.value,
        )

        fun sessionKey(uri: String, adapterId: String): String = uri + "\n" + adapterId
    }
}
