/*
 * Runs live problems, quick fixes and save actions against the real Pyright, Ruff, uv and
 * clang-format, so those tools must be installed. withProject writes a uv project with a.py and
 * opens it in a fresh CompilerModule. It then starts a live check and waits until each requested
 * source has reported before running the test body. Fixes are listed by range with liveFixes and
 * applied by id with liveFix, which either starts a run or returns text edits. runSaveActions
 * returns the new text with a status per step.
 */
package app.build

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.request.SaveActionsRequest
import com.altatix.client.response.LiveFixesResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Live problems, fixes and save actions through the start, with the real Pyright, Ruff and clang-format. */
@Timeout(120)
class LiveProblemServiceTest {
    @TempDir
    lateinit var dir: Path

    /** A uv project holding a.py with [text], opened in a new module, once each of [sources] reported a problem in it. */
    private fun withProject(text: String, sources: Set<String>, block: suspend (CompilerModule, Path) -> Unit) = runBlocking {
        // Resolved with toRealPath because a fix run's cwd is compared to root.toString().
        val root = Files.createDirectories(dir.resolve("project")).toRealPath()
        // Minimal pyproject with a [tool.uv] table; the install fix asserted later runs uv add.
        Files.writeString(root.resolve("pyproject.toml"), "[project]\nname = \"demo\"\nversion = \"0.1\"\n\n[tool.uv]\n")
        Files.writeString(root.resolve("a.py"), text)
        CompilerModule(Files.createDirectories(dir.resolve("data"))).use { module ->
            module.openFolder = root
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is
            // subscribed before liveCheck starts and cannot miss the first report.
            val problems = async(start = CoroutineStart.UNDISPATCHED) {
                // Waits for an emission whose problem sources include every name in sources;
                // problems without a source are ignored.
                module.liveChecks.liveProblems().first { p -> p.problems.mapNotNull { it.source }.containsAll(sources) }
            }
            // liveCheck answers checking at once; the problems arrive later through the flow.
            assertEquals("checking", module.liveChecks.liveCheck(LiveCheckRequest("a.py", text, 1)).status)
            // 60 s cap on the wait, within the class-wide 120 s timeout.
            withTimeout(60_000) { problems.await() }
            block(module, root)
        }
    }

    @Test
    fun `problems arrive, a missing import gets an install fix, an unused import a fix that edits the text`() {
        val text = "import sys\nimport frobnicate\n\nprint(frobnicate)\n"
        withProject(text, setOf("Pyright", "Ruff")) { module, root ->
            val live = module.liveChecks
            fun fixes(line: Int, from: Int, to: Int): LiveFixesResponse = runBlocking { live.liveFixes(LiveFixesRequest("a.py", line, from, line, to, text, 1)) }

            // frobnicate cannot be resolved, so the first fix offered on it installs it with uv.
            val install = fixes(1, 7, 17).fixes.first()
            assertEquals(listOf("Install frobnicate with uv", "uv add frobnicate"), listOf(install.title, install.command))
            // Applying an install fix starts a run in the project root, which then shows in
            // module.runs.
            val run = live.liveFix(LiveFixRequest(install.id)).fix!!
            assertEquals(listOf(root.toString(), "uv add frobnicate"), listOf(run.cwd, run.command))
            assertTrue(module.runs.runs.value.any { it.id == run.id })

            // Picks Ruff's F401 fix by its exact title among the fixes for sys.
            val remove = fixes(0, 7, 10).fixes.single { it.title == "Ruff (F401): Remove unused import: `sys`" }
            val edits = live.liveFix(LiveFixRequest(remove.id)).edits
                .map { TextEdit(Range(Position(it.line, it.character), Position(it.endLine, it.endCharacter)), it.newText) }
            assertEquals("import frobnicate\n\nprint(frobnicate)\n", TextApplier.applyEdits(text, edits))

            // An id that was never listed fails with exit code 409.
            val unknown = assertThrows<ToolException> { live.liveFix(LiveFixRequest("fix-999")) }
            assertEquals(409, unknown.getExitCode())
            // Closing the file drops the fixes listed for it.
            val listed = fixes(0, 7, 10).fixes.first()
            live.closeFile("a.py")
            // An id listed before closeFile no longer resolves.
            assertThrows<ToolException> { live.liveFix(LiveFixRequest(listed.id)) }
        }
    }

    @Test
    fun `save actions organize imports and format, and skip what the project's settings turn off`() {
        val text = "import sys\nimport frobnicate\nimport os\nx=os.name\nprint(sys.argv, frobnicate)\n"
        withProject(text, setOf("Pyright", "Ruff")) { module, root ->
            val all = listOf("organize-imports", "fix-all", "reformat")
            val saved = module.saveActions.runSaveActions(SaveActionsRequest("a.py", text, all))
            // Worked: organize-imports puts the standard-library os and sys before the third-party
            // frobnicate, and reformat adds spaces around = in x=os.name.
            assertEquals("import os\nimport sys\n\nimport frobnicate\n\nx = os.name\nprint(sys.argv, frobnicate)\n", saved.text)
            assertEquals("changed", saved.steps.single { it.id == "organize-imports" }.status)
            assertEquals("changed", saved.steps.single { it.id == "reformat" }.status)

            Files.writeString(root.resolve("main.c"), "")
            // main.c exists on disk; clang-format reformats the text sent in the request.
            val c = module.saveActions.runSaveActions(SaveActionsRequest("main.c", "int main(){return 0;}\n", listOf("reformat")))
            assertEquals("int main() { return 0; }\n", c.text)

            Files.createDirectories(root.resolve(".vscode"))
            // JSON with comments and a trailing comma: formatOnSave false and only
            // source.organizeImports on save leave organize-imports as the single step.
            Files.writeString(
                root.resolve(".vscode/settings.json"),
                "{\n  // comments are allowed\n  \"editor.formatOnSave\": false,\n  \"editor.codeActionsOnSave\": {\"source.organizeImports\": \"explicit\"},\n}\n",
            )
            val chosen = module.saveActions.runSaveActions(SaveActionsRequest("a.py", text, all))
            assertEquals(listOf("organize-imports"), chosen.steps.map { it.id })
            // source names the settings file that chose the steps, and x=os.name stays as written
            // because reformat was skipped.
            assertEquals(listOf(".vscode/settings.json", "import os\nimport sys\n\nimport frobnicate\n\nx=os.name\nprint(sys.argv, frobnicate)\n"), listOf(chosen.source, chosen.text))
        }
    }
}
