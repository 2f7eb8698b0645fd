/*
 * Runs one language server as a child process and talks to it through LSP4J over the process's
 * stdin and stdout. start launches the process and initialize wires the launcher, sends the
 * initialize request and moves the status from STARTING to READY. After that, openDocument assigns
 * versions that pullDiagnostics and codeActions check before and after each request, and every
 * request goes through ask, which applies the time limit and turns each failure into a
 * LanguageServerFailure. closed is the only way into CLOSED; it runs on close or process exit and
 * fails every request still waiting. runCommand holds commandLock and collects the edits the
 * server pushes through Client.applyEdit while its command runs.
 */
package app.build

import com.altatix.languageserver.DocumentDiagnostics
import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SessionStatus
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The client of one language server process, over the Language Server Protocol on its stdin and
 * stdout. It keeps the documents opened on the server with their versions, what the server
 * published for them, and whether it is working; every request fails with
 * [LanguageServerFailure].
 */
class LanguageServerClient private constructor(private val process: Process, private val workspace: Path) {
    /** What the server offers that callers ask about; [codeActions] is null when it offers none. */
    class Capabilities(val codeActions: Either<Boolean, CodeActionOptions>?)

    /**
     * A new document starts at version 1, and the version rises by one only when the text differs;
     * the text is kept so that the same text keeps its version and codeActions can check ranges
     * against it.
     */
    private class OpenDocument(val version: Int, val text: String)

    /**
     * Assigned in initialize; close checks whether it is initialized, because start can fail
     * before the launcher exists.
     */
    private lateinit var server: LanguageServer
    /**
     * Stays empty until the initialize answer arrives, so capabilities and pullsDiagnostics report
     * nothing before that; it is read from other threads.
     */
    @Volatile
    private var serverCapabilities = ServerCapabilities()
    /**
     * The last non-blank stderr line, written by the stderr reader thread and added to the reason
     * when the process exits.
     */
    @Volatile
    private var lastError: String? = null
    /**
     * Keyed by URI; compute in openDocument makes the version change and its notification one step
     * per URI.
     */
    private val documents = ConcurrentHashMap<String, OpenDocument>()
    /**
     * Holds only the latest publish per URI, which overwrites the earlier one; closeDocument
     * removes it.
     */
    private val published = ConcurrentHashMap<String, DocumentDiagnostics>()
    /**
     * tryEmit from the listener thread never suspends: when collectors lag, the oldest of up to
     * 256 buffered publishes are dropped, and with no collector a publish is lost here but kept in
     * published.
     */
    private val publishedFlow = MutableSharedFlow<DocumentDiagnostics>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /** Titles of the work the server reported as begun and not yet ended, by progress token. */
    private val work = ConcurrentHashMap<String, String>()
    /**
     * busy and task follow the open work map; problem is set only by error messages and is kept
     * when the connection closes.
     */
    private val readinessState = MutableStateFlow(Readiness(busy = false, task = null, problem = null))
    /**
     * Moves only forward, from STARTING to READY in initialize and to CLOSED in closed.
     */
    private val statusState = MutableStateFlow(SessionStatus(SessionStatus.Phase.STARTING))
    /**
     * The requests in flight, so that closed can fail them at once instead of leaving them to
     * their timeouts.
     */
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()

    /** One command at a time, so the edits the server applies meanwhile belong to it. */
    private val commandLock = Mutex()
    /**
     * Non-null only while runCommand holds commandLock; when it is null, Client.applyEdit refuses
     * every edit.
     */
    @Volatile
    private var appliedEdits: MutableList<DocumentEdits>? = null
    /**
     * The refusal of the latest rejected edit during a command; runCommand rethrows it after the
     * command answers.
     */
    @Volatile
    private var refusedEdit: LanguageServerFailure? = null

    val readiness: StateFlow<Readiness> = readinessState
    val status: StateFlow<SessionStatus> = statusState
    /**
     * A collector sees only the publishes made after it subscribes; diagnosticsFor gives the
     * latest one before that.
     */
    val publishedDiagnostics: Flow<DocumentDiagnostics> = publishedFlow

    /**
     * A plain false for code actions becomes null, while true or an options object is kept; for
     * example, a server that sends `false` reports no code actions.
     */
    val capabilities: Capabilities
        get() = Capabilities(serverCapabilities.codeActionProvider?.takeUnless { it.isLeft && it.left != true })

    /** The server is asked for a document's problems instead of publishing them. */
    val pullsDiagnostics: Boolean
        get() = serverCapabilities.diagnosticProvider != null

    /** The server's process id. */
    val pid: Long
        get() = process.pid()

    /**
     * Opens [text] on the server as [uri], or sends it as the document's next version when the
     * server has another text for it. The same text keeps its version.
     */
    fun openDocument(uri: String, languageId: String, text: String): DocumentVersion {
        checkOpen()
        // MAX_TEXT counts Kotlin characters, not bytes.
        if (text.length > MAX_TEXT) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.LIMIT, "The document has more than $MAX_TEXT characters.")
        }
        // The sends run inside compute, so two calls for one URI cannot announce the same version
        // twice or out of order; if a send throws, the map keeps the old entry.
        val document = documents.compute(uri) { _, old ->
            when {
                old == null -> OpenDocument(1, text).also {
                    send { server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text))) }
                }

                // No notification is sent, so a DocumentVersion handed out earlier stays current.
                old.text == text -> old
                else -> OpenDocument(old.version + 1, text).also {
                    send {
                        server.textDocumentService.didChange(
                            DidChangeTextDocumentParams(
                                VersionedTextDocumentIdentifier(uri, it.version),
                                listOf(TextDocumentContentChangeEvent(text)),
                            ),
                        )
                    }
                }
            }
        }!!
        // Callers hand this back to isCurrent, pullDiagnostics and codeActions, which reject it
        // once the text has changed.
        return DocumentVersion(uri, document.version)
    }

    /** Closes [uri] on the server and forgets what it published for it. */
    fun closeDocument(uri: String) {
        // A URI that is not open is ignored, with no notification.
        documents.remove(uri) ?: return
        published.remove(uri)
        // Once the connection is closed, a send would fail as CLOSED, so only the local state is
        // cleared.
        if (status.value.phase != SessionStatus.Phase.CLOSED) {
            send { server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri))) }
        }
    }

    /** Whether the server still has the document at [doc]'s version. */
    fun isCurrent(doc: DocumentVersion): Boolean =
        status.value.phase != SessionStatus.Phase.CLOSED && documents[doc.uri]?.version == doc.version

    /** The text the server has for [uri], if the document is open on it. */
    fun bufferText(uri: String): String? = documents[uri]?.text

    /** What the server last published for [uri]. */
    fun diagnosticsFor(uri: String): DocumentDiagnostics? = published[uri]

    /** Asks the server for the problems of [doc]; null when they did not change since it last answered. */
    suspend fun pullDiagnostics(doc: DocumentVersion): List<Diagnostic>? {
        // The document can change while the request waits, so the version is checked on both sides
        // and an answer for an older text fails as STALE_DOCUMENT.
        requireCurrent(doc)
        val report = ask { server.textDocumentService.diagnostic(DocumentDiagnosticParams(TextDocumentIdentifier(doc.uri))) }
        requireCurrent(doc)
        // Any other report kind means the server says nothing changed.
        return if (report.isRelatedFullDocumentDiagnosticReport) report.relatedFullDocumentDiagnosticReport.items else null
    }

    /** The code actions over [range] of [document], of [kinds] when given, for [diagnostics] found there. */
    suspend fun codeActions(
        document: DocumentVersion,
        range: Range,
        diagnostics: List<Diagnostic> = emptyList(),
        kinds: List<String>? = null,
    ): List<Either<Command, CodeAction>> {
        val text = requireCurrent(document)
        val lastLine = text.count { it == '\n' }
        if (listOf(range.start, range.end).any { it.line < 0 || it.character < 0 || it.line > lastLine }) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, "The range is not in the document.")
        }
        val params = CodeActionParams(TextDocumentIdentifier(document.uri), range, CodeActionContext(diagnostics, kinds))
        // A null answer becomes empty and null entries are dropped.
        return ask { server.textDocumentService.codeAction(params) }.orEmpty().filterNotNull()
    }

    /**
     * The edits a code action makes: its own, resolved first when the server leaves them out, and
     * those the server applies while it runs the action's command.
     */
    suspend fun resolveEdits(action: Either<Command, CodeAction>): List<DocumentEdits> {
        // A bare Command carries no edits of its own, only those the server applies while it runs.
        if (action.isLeft) return runCommand(action.left)
        var codeAction = action.right
        // resolveProvider exists only in the options form, so a server that answered a plain true
        // is never asked to resolve.
        val options = serverCapabilities.codeActionProvider?.takeIf { it.isRight }?.right
        if (codeAction.edit == null && options?.resolveProvider == true) {
            codeAction = ask { server.textDocumentService.resolveCodeAction(codeAction) }
        }
        val edits = codeAction.edit?.let(::toEdits).orEmpty()
        // The action's own edits come first; when toEdits refuses them, the command is not run.
        return edits + (codeAction.command?.let { runCommand(it) }.orEmpty())
    }

    /** Suspends until the server has stopped. */
    suspend fun awaitClosed() {
        // Returns at once when the session is already closed, since the StateFlow gives its
        // current value first.
        status.first { it.phase == SessionStatus.Phase.CLOSED }
    }

    /** Stops the server: asks it to shut down, then ends the process. */
    fun close() {
        // Only the first caller gets past this; the status is CLOSED before shutdown is sent, so
        // other requests fail at once.
        if (!closed("The server was stopped.")) return
        if (!::server.isInitialized) {
            process.destroy()
            return
        }
        // Waits at most 2 seconds for the shutdown answer, then sends exit and destroys the
        // process whether the answer came, failed or timed out; close itself does not block.
        server.shutdown().completeOnTimeout(null, 2, TimeUnit.SECONDS).whenComplete { _, _ ->
            runCatching { server.exit() }
            process.destroy()
        }
    }

    /**
     * Commands run one at a time, so edits from two commands never share a sink.
     */
    private suspend fun runCommand(command: Command): List<DocumentEdits> = commandLock.withLock {
        val edits = mutableListOf<DocumentEdits>()
        refusedEdit = null
        appliedEdits = edits
        try {
            // Commands may take up to COMMAND_TIMEOUT, longer than ordinary requests.
            ask(COMMAND_TIMEOUT) {
                server.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments))
            }
        } finally {
            // Clears the sink even on failure, so an edit that arrives after the command ended is
            // refused.
            appliedEdits = null
        }
        // One refused edit fails the whole command even though the server answered.
        refusedEdit?.let { throw it }
        // Copied under the sink's lock because applyEdit appends on the listener thread.
        synchronized(edits) { edits.toList() }
    }

    /** Edits that create, rename or delete files are refused. */
    private fun toEdits(edit: WorkspaceEdit): List<DocumentEdits> {
        // documentChanges wins when present; otherwise the plain changes map is used, and with
        // neither the result is empty.
        val changes = edit.documentChanges ?: return edit.changes.orEmpty().map { (uri, edits) -> DocumentEdits(uri, edits) }
        return changes.map { change ->
            if (change.isRight) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.UNSUPPORTED,
                    "The edit creates, renames or deletes a file.",
                )
            }
            // A snippet edit keeps its raw snippet text, placeholders included, as the new text.
            DocumentEdits(change.left.textDocument.uri, change.left.edits.map { if (it.isLeft) it.left else it.right.toTextEdit() })
        }
    }

    private fun org.eclipse.lsp4j.SnippetTextEdit.toTextEdit() = org.eclipse.lsp4j.TextEdit(range, snippet.value)

    private fun checkOpen() {
        val status = status.value
        if (status.phase == SessionStatus.Phase.CLOSED) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, status.reason ?: "The server stopped.")
        }
    }

    /** The text of [doc], which must still be the server's version. */
    private fun requireCurrent(doc: DocumentVersion): String {
        checkOpen()
        val open = documents[doc.uri]
        // Fails both for a document that was closed and for one whose text moved on to a later
        // version.
        if (open == null || open.version != doc.version) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.STALE_DOCUMENT, "The document changed.")
        }
        return open.text
    }

    private suspend fun <T> ask(timeout: Duration = REQUEST_TIMEOUT, request: () -> CompletableFuture<T>): T {
        // Checked before sending, so a closed session never gets a request.
        checkOpen()
        val future = request()
        // Registered so that closed can complete it with its CLOSED failure, which comes back
        // through await and is rethrown below.
        pending += future
        try {
            return withTimeout(timeout) { future.await() }
        } catch (e: TimeoutCancellationException) {
            // A caller's own time limit that ran out cancels the caller; it is no slow server.
            currentCoroutineContext().ensureActive()
            // The message names the limit, such as 10s for REQUEST_TIMEOUT.
            throw LanguageServerFailure(LanguageServerFailure.Kind.TIMEOUT, "The server did not answer within $timeout.")
        } catch (e: CancellationException) {
            // Any other cancellation belongs to the caller and passes through unchanged.
            throw e
        } catch (e: ResponseErrorException) {
            // An error answer from the server keeps its message and code.
            throw LanguageServerFailure(LanguageServerFailure.Kind.REMOTE, e.responseError.message, e.responseError.code, e)
        } catch (e: LanguageServerFailure) {
            throw e
        } catch (e: Exception) {
            // Anything else, such as a broken stream, counts as a lost connection.
            throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "The connection to the server failed: $e", cause = e)
        } finally {
            pending -= future
            // Cancelling a request the server has not answered tells it to drop the work.
            if (!future.isDone) future.cancel(true)
        }
    }

    private suspend fun initialize() {
        // Reading stderr keeps the pipe from filling up and records the last line for the exit
        // reason.
        Thread {
            // The stream closes with the process.
            runCatching { process.errorStream.bufferedReader().forEachLine { if (it.isNotBlank()) lastError = it } }
        }.apply { isDaemon = true }.start()
        // Client receives the server's calls on the launcher's listener thread.
        val launcher = LSPLauncher.createClientLauncher(Client(), process.inputStream, process.outputStream)
        server = launcher.remoteProxy
        // Listening has to start before the initialize request, or its answer is never read.
        launcher.startListening()
        // For example: "The server exited with code 1: <last stderr line>"; after close has run,
        // closed returns false and the stop reason stays.
        process.onExit().thenRun {
            closed("The server exited with code ${process.exitValue()}${lastError?.let { ": $it" }.orEmpty()}")
        }
        val uri = workspace.toUri().toString()
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            rootUri = uri
            // A path with no file name, such as a filesystem root, uses the URI as the folder's
            // name.
            workspaceFolders = listOf(WorkspaceFolder(uri, workspace.fileName?.toString() ?: uri))
            capabilities = CLIENT_CAPABILITIES
        }
        // A server that sends no capabilities is treated as offering none.
        serverCapabilities = ask(START_TIMEOUT) { server.initialize(params) }.capabilities ?: ServerCapabilities()
        // The protocol needs this notification after the initialize answer and before other
        // requests.
        server.initialized(InitializedParams())
        // Keeps CLOSED when the process exited during start.
        statusState.update { if (it.phase == SessionStatus.Phase.STARTING) SessionStatus(SessionStatus.Phase.READY) else it }
    }

    /** Marks the connection closed for [reason]; false when it already was. */
    private fun closed(reason: String): Boolean {
        // Atomic, so only one caller sees a phase other than CLOSED and goes on to the cleanup
        // below.
        val before = statusState.getAndUpdate {
            if (it.phase == SessionStatus.Phase.CLOSED) it else SessionStatus(SessionStatus.Phase.CLOSED, reason)
        }
        if (before.phase == SessionStatus.Phase.CLOSED) return false
        work.clear()
        readinessState.update { it.copy(busy = false, task = null) }
        // Wakes every waiting ask with the close reason instead of leaving it to its timeout.
        pending.forEach { it.completeExceptionally(LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, reason)) }
        return true
    }

    /** Sends a notification; a connection that broke fails as [LanguageServerFailure.Kind.CLOSED]. */
    private fun send(notification: () -> Unit) {
        try {
            notification()
        } catch (e: Exception) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "The connection to the server failed: $e", cause = e)
        }
    }

    /** What the server sends: published problems, progress, messages and edits to apply. */
    private inner class Client : LanguageClient {
        override fun publishDiagnostics(params: PublishDiagnosticsParams) {
            // The version is whatever the server sent, which may be null.
            val diagnostics = DocumentDiagnostics(params.uri, params.version, params.diagnostics.orEmpty())
            published[params.uri] = diagnostics
            publishedFlow.tryEmit(diagnostics)
        }

        override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> {
            // Outside runCommand there is no sink, so the server is told the edit was not applied.
            val sink = appliedEdits ?: return CompletableFuture.completedFuture(
                ApplyWorkspaceEditResponse(false).apply { failureReason = "No command of this client is running." },
            )
            return try {
                val edits = toEdits(params.edit)
                // Locks the same list that runCommand copies.
                synchronized(sink) { sink += edits }
                CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(true))
            } catch (e: LanguageServerFailure) {
                // Kept for runCommand to rethrow, while the server gets the reason as its failure.
                refusedEdit = e
                CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false).apply { failureReason = e.message })
            }
        }

        override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        override fun notifyProgress(params: ProgressParams) {
            // A numeric token becomes its decimal text, so 7 and "7" are the same work.
            val token = params.token.let { if (it.isLeft) it.left else it.right.toString() }
            // Only begin and end change the work map; reports and any other value leave readiness
            // as it is.
            when (val note = params.value?.takeIf { it.isLeft }?.left) {
                is WorkDoneProgressBegin -> work[token] = note.title
                is WorkDoneProgressEnd -> work.remove(token)
                else -> return
            }
            // The task shown is one of the open titles, in the map's iteration order.
            readinessState.update { it.copy(busy = work.isNotEmpty(), task = work.values.firstOrNull()) }
        }

        override fun showMessage(params: MessageParams) {
            // Only error messages are kept; others are dropped.
            if (params.type == MessageType.Error) readinessState.update { it.copy(problem = params.message) }
        }

        /**
         * Answers with no chosen action.
         */
        override fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
            CompletableFuture.completedFuture(null)

        /** No settings: every section asked for is left to the server's defaults. */
        override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
            CompletableFuture.completedFuture(params.items.map { null })

        /**
         * Unlike initialize, a path with no file name sends a null name here.
         */
        override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
            CompletableFuture.completedFuture(listOf(WorkspaceFolder(workspace.toUri().toString(), workspace.fileName?.toString())))

        /**
         * Registrations are accepted and have no effect.
         */
        override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        /**
         * A refresh request is acknowledged and ignores nothing stored here; pulled diagnostics
         * are fetched again only when callers ask.
         */
        override fun refreshDiagnostics(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

        override fun logMessage(params: MessageParams) = Unit

        override fun telemetryEvent(params: Any?) = Unit
    }

    companion object {
        private val START_TIMEOUT = 30.seconds
        private val REQUEST_TIMEOUT = 10.seconds
        private val COMMAND_TIMEOUT = 30.seconds

        /** Larger documents are not sent to a server. */
        private const val MAX_TEXT = 4_000_000

        private val CLIENT_CAPABILITIES = ClientCapabilities(
            WorkspaceClientCapabilities().apply {
                applyEdit = true
                // Lets the server send versioned documentChanges, which toEdits reads first.
                workspaceEdit = WorkspaceEditCapabilities().apply { documentChanges = true }
                configuration = true
                workspaceFolders = true
            },
            TextDocumentClientCapabilities().apply {
                // Lets published diagnostics carry the document version they were made for.
                publishDiagnostics = PublishDiagnosticsCapabilities().apply { versionSupport = true }
                // Offering pull diagnostics lets a server set diagnosticProvider, which
                // pullsDiagnostics reports.
                diagnostic = DiagnosticCapabilities()
                codeAction = CodeActionCapabilities(
                    CodeActionLiteralSupportCapabilities(
                        CodeActionKindCapabilities(listOf("", "quickfix", "refactor", "source", "source.organizeImports", "source.fixAll")),
                    ),
                    false,
                ).apply {
                    isPreferredSupport = true
                    dataSupport = true
                    // Servers may leave an action's edit out and fill it in on resolve, as
                    // resolveEdits expects.
                    resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
                }
            },
            WindowClientCapabilities().apply { workDoneProgress = true },
            null,
        )

        /** Starts [command] in [workspace] and returns once the server has been initialized. */
        suspend fun start(command: List<String>, workspace: Path): LanguageServerClient {
            // Starting a process blocks, so it runs on the IO dispatcher and can be interrupted by
            // cancellation.
            val process = runInterruptible(Dispatchers.IO) {
                ProcessBuilder(command).directory(workspace.toFile()).start()
            }
            val provider = LanguageServerClient(process, workspace)
            try {
                provider.initialize()
            } catch (e: Throwable) {
                // Any failure, cancellation included, stops the process before the error goes on.
                provider.close()
                throw e
            }
            return provider
        }
    }
}
