/*
 * Runs pyright and clangd for real through CompilerModule's language host and through
 * BuildLifecycle. The cases are diagnostics per document version, a failure for a stale version,
 * the recorded start timing, a code action that writes a stub, clangd's notice about a missing
 * compile database, and an absent server's message. TextApplier's edit ordering is checked without
 * a server. The helpers resolve the server for a file and wait for the diagnostics published for
 * one document version.
 */
package app.build

import java.nio.file.Files
import java.nio.file.Path
import com.altatix.languageserver.LanguageServerFailure
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** The language host with the real servers: pyright and clangd, as .ci/run installs them. */
@Timeout(90)
class BuildLifecycleTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `pyright reports an error, checks the changed text again, and its start goes to the timing store`() = runBlocking {
        // The root is a real path, so it equals the project the timing store reports in the final
        // check.
        val root = Files.createDirectories(dir.resolve("project")).toRealPath()
        val file = Files.writeString(root.resolve("a.py"), "x: int = 'a'\n")
        CompilerModule(Files.createDirectories(dir.resolve("data"))).use { module ->
            module.openFolder = root
            val host = module.languageHost
            val server = resolve(host, LanguageAdapter.PYTHON, file)
            val first = server.client.openDocument(file.toUri().toString(), "python", Files.readString(file))
            // A str assigned to an int is reported as reportAssignmentType. The code is an Either
            // whose left side holds a string.
            assertEquals(listOf("reportAssignmentType"), diagnostics(server.client, first).map { it.code.left })

            // Opening the same URI again sends the new text under the next version number.
            val second = server.client.openDocument(first.uri, "python", "x: int = 1\n")
            assertEquals(first.version + 1, second.version)
            assertEquals(emptyList<Diagnostic>(), diagnostics(server.client, second))
            // Asking for code actions on the first version once the second is open fails as a
            // stale document.
            val stale = assertThrows<LanguageServerFailure> { server.client.codeActions(first, Range(Position(0, 0), Position(0, 1))) }
            assertEquals(LanguageServerFailure.Kind.STALE_DOCUMENT, stale.kind)
            assertTrue(host.serverState(LanguageAdapter.PYTHON, root) is ServerState.Ready)
            // The server's start is recorded once for the root, with outcome ready.
            val timing = module.timings.timingsIn(root).single { it.kind == "start" }
            assertEquals(listOf(root, "python", "ready"), listOf(timing.project, timing.adapterId, timing.outcome))
        }
    }

    @Test
    fun `an import without stubs gets pyright's fix, and running it writes the stub`() = runBlocking {
        val root = dir.toRealPath()
        // venvPath and venv point pyright at env under root. Setting reportMissingTypeStubs to
        // error makes the untyped package foo give a diagnostic that has a stub fix.
        Files.writeString(root.resolve("pyrightconfig.json"), """{"venvPath": ".", "venv": "env", "reportMissingTypeStubs": "error"}""")
        // pyvenv.cfg marks env as a virtual environment; the `also` block creates its folder
        // before the write.
        Files.writeString(root.resolve("env/pyvenv.cfg").also { Files.createDirectories(it.parent) }, "home = /usr/bin\n")
        val pkg = Files.createDirectories(root.resolve("env/lib/python3.11/site-packages/foo"))
        Files.writeString(pkg.resolve("__init__.py"), "def f() -> int:\n    return 1\n")
        val file = Files.writeString(root.resolve("a.py"), "import foo\n")
        BuildLifecycle({ root }).use { host ->
            val server = resolve(host, LanguageAdapter.PYTHON, file)
            val doc = server.client.openDocument(file.toUri().toString(), "python", "import foo\n")
            val found = diagnostics(server.client, doc)
            // The range covers the first line, and the diagnostics found are passed along so
            // pyright can offer fixes for them.
            val actions = server.client.codeActions(doc, Range(Position(0, 0), Position(1, 0)), found)
            val fix = actions.single { it.isRight && it.right.title.startsWith("Create Type Stub") }
            // Resolving the action gives no text edits; what it does shows in the stub file
            // written under typings.
            assertEquals(emptyList<Any>(), server.client.resolveEdits(fix))
            assertTrue(Files.isRegularFile(root.resolve("typings/foo/__init__.pyi")))
        }
    }

    @Test
    fun `clangd reports an error in a C file`() = runBlocking {
        val root = dir.toRealPath()
        val file = Files.writeString(root.resolve("main.c"), "int main(void) { return missing; }\n")
        BuildLifecycle({ root }).use { host ->
            val server = resolve(host, LanguageAdapter.CPP, file)
            val doc = server.client.openDocument(file.toUri().toString(), "c", Files.readString(file))
            val message = diagnostics(server.client, doc).single().message.left
            assertTrue("undeclared identifier 'missing'" in message, message)
            // With no compile_commands.json in root, the host reports this problem for the C++
            // adapter.
            assertEquals("No compile_commands.json: clangd guesses the compiler flags.", host.problemFor(LanguageAdapter.CPP, root))
        }
    }

    @Test
    fun `a server that is not installed is reported stopped`() = runBlocking {
        val root = dir.toRealPath()
        // `copy` keeps the Python adapter's install hint and swaps in a command that cannot be
        // found.
        val absent = LanguageAdapter.PYTHON.copy(command = listOf("no-such-language-server", "--stdio"))
        BuildLifecycle({ root }, adapters = listOf(absent)).use { host ->
            host.start(absent)
            val state = host.serverState(absent, root) as ServerState.Stopped
            assertEquals("no-such-language-server is not installed. Install it with: npm install -g pyright", state.reason)
            // resolveServer gives Unresolved with the same message as the stopped state's reason.
            assertEquals(state.reason, (host.resolveServer(absent, root) as ServerResolution.Unresolved).message)
        }
    }

    @Test
    fun `edits apply from the end, inserts at one place keep their order, and an edit past the text fails`() {
        fun edit(line: Int, from: Int, to: Int, text: String) = TextEdit(Range(Position(line, from), Position(line, to)), text)
        val text = "import b\nimport a\n"
        // A character past the line's end stands for the end; "x" and "y" go in in their order.
        val edits = listOf(edit(1, 0, 8, "import b"), edit(2, 0, 0, "x"), edit(0, 0, 99, "import a"), edit(2, 0, 0, "y"))
        assertEquals("import a\nimport b\nxy", TextApplier.applyEdits(text, edits))
        val failure = assertThrows<LanguageServerFailure> { TextApplier.applyEdits(text, listOf(edit(3, 0, 0, "z"))) }
        assertEquals(LanguageServerFailure.Kind.INVALID_POSITION, failure.kind)
    }

    private suspend fun resolve(host: BuildLifecycle, adapter: LanguageAdapter, file: Path): LanguageServerHandle {
        val root = host.openRoot()!!
        // The adapter is chosen from the file's path relative to the root, and the given adapter's
        // path resolver picks the folder the server is resolved for. Any result other than
        // Resolved fails the cast.
        val resolved = host.resolveServer(host.adapterFor(root.relativize(file).toString())!!, adapter.pathResolver()(root, file))
        return (resolved as ServerResolution.Resolved).server
    }

    /** What the server published for [doc]'s version. */
    private suspend fun diagnostics(client: LanguageServerClient, doc: DocumentVersion): List<Diagnostic> = withTimeout(60_000) {
        // onStart first emits any diagnostics already held for the URI, so a publish that came
        // before collecting began is not missed. `first` then waits for this exact version, for at
        // most 60 seconds.
        client.publishedDiagnostics
            .onStart { client.diagnosticsFor(doc.uri)?.let { emit(it) } }
            .first { it.uri == doc.uri && it.version == doc.version }
            .diagnostics
    }
}
