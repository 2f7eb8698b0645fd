/*
 * Exercises the build service end to end on a small Make project. Each test opens a CompilerModule
 * over the data folder, writes a Makefile and main.c into the project folder, and asserts on what
 * the service reports: status, problems, measures and traced tasks. Checks run in the background,
 * so buildAndWait first asserts the immediate waiting or building answer. It then collects
 * statusFlow until this root's unit reaches passed or failed. The module is closed by use when
 * each test ends.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.CompilerStatusResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuildServiceTest {
    /**
     * Folder the module keeps its own data in; the project being built lives in folder.
     */
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * File list handed to each status, check and build call; with these two names the service
     * reports the single unit make:.
     */
    private val files = listOf("Makefile", "main.c")

    private fun writeProject(body: String) {
        Files.writeString(folder.resolve("Makefile"), "app: main.c\n\tgcc -c main.c -o main.o\n")
        Files.writeString(folder.resolve("main.c"), "int main(void) {\n    $body\n}\n")
    }

    /** Builds the folder's units and waits for the Make unit to end its check. */
    private suspend fun BuildService.buildAndWait(root: Path, force: Boolean): String {
        // The check starts in the background: the answer comes at once, the unit waiting or already building.
        assertTrue(build(root, files, emptyList(), force).units.single().state in setOf("waiting", "building"))
        // Matches only an entry for this root whose single unit has finished; emissions for other
        // roots or with the unit still waiting or building are skipped.
        val done: (CompilerStatusResponse) -> Boolean = { it.root == root.toString() && it.units.single().state in setOf("passed", "failed") }
        // The flow's first waits for an emission holding a finished entry, then first(done) picks
        // that entry out of the list; the 60 s timeout fails the test instead of hanging if the
        // check never ends.
        return withTimeout(60_000) { statusFlow().first { all -> all.any(done) } }.first(done).units.single().state
    }

    @Test
    fun `a Makefile project's check gives its problems, status and measures`() = runBlocking {
        CompilerModule(dataDir).use { module ->
            val service = module.buildService
            // Resolved with toRealPath because buildAndWait compares it.root with this path as a
            // string.
            val root = folder.toRealPath()
            writeProject("return x;")
            // Before any build has run, getStatus already lists the Makefile unit at the root as
            // make:.
            assertEquals(listOf("make:."), service.getStatus(root, files).units.map { it.id })
            // return x uses an undeclared x, so gcc fails and the check ends as failed.
            assertEquals("failed", service.buildAndWait(root, force = false))
            val problem = service.problems(root).problems.single { it.severity == "error" }
            assertEquals("main.c" to 2, problem.path to problem.line)
            // The failed check left one error on record for the unit.
            assertEquals(1, service.fetchStatus(root, "make:.").units.single().errors)
            // Only a changed file makes the unit due again.
            assertEquals(emptyList<Any>(), service.checkStatus(root, files).units)
            writeProject("return 0;")
            // After the files are rewritten, the same unit is due again.
            assertEquals(listOf("make:."), service.checkStatus(root, files).units.map { it.id })
            assertEquals("passed", service.buildAndWait(root, force = true))
            // The passing check leaves no problems, so the earlier error is not carried over.
            assertEquals(emptyList<Any>(), service.problems(root).problems)

            val measures = service.metrics(root, "make:.").measures
            // Newest first: the later passing check comes before the earlier failing one.
            assertEquals(listOf("passed", "failed"), measures.map { it.status })
            assertEquals(measures.first().id, service.measure(root, "make:.", measures.first().id).id)
            // runBlocking is needed because measure suspends and assertThrows takes a plain
            // lambda; an unknown id fails with exit code 404.
            val missing = assertThrows(ToolException::class.java) { runBlocking { service.measure(root, "make:.", "nope") } }
            assertEquals(404, missing.getExitCode())
        }
    }

    @Test
    fun `a run the user starts is measured for its unit`() = runBlocking {
        CompilerModule(dataDir).use { module ->
            val root = folder.toRealPath()
            writeProject("return 0;")
            module.buildService.getStatus(root, files)
            // Starts make app as a user run of kind make; the Makefile's app rule runs gcc.
            val run = module.runs.startRun(root, "make", RunConfigurationRequest("make app", RunLaunch(executable = "make", args = listOf("app")), kind = "make"))
            // The measure shows up only after the run has ended, so metrics is polled every 50 ms
            // and the wait is capped at 30 s.
            val measure = withTimeout(30_000) {
                var found = module.buildService.metrics(root, "make:.").measures
                while (found.isEmpty()) {
                    delay(50)
                    found = module.buildService.metrics(root, "make:.").measures
                }
                found.single()
            }
            // The measure carries the run's id and the subject kind run, which ties it to the
            // started run rather than to a service check.
            assertEquals(run.id to "run", measure.id to measure.subjectKind)
            assertEquals("passed", measure.status)
            // main.o in the project shows that make really ran the gcc rule.
            assertTrue(Files.exists(root.resolve("main.o")))
        }
    }

    @Test
    fun `a task is traced to the build-file lines that bring it`() = runBlocking {
        CompilerModule(dataDir).use { module ->
            Files.writeString(folder.resolve("build.gradle.kts"), "plugins {\n    java\n}\n")
            // Asks for the :test task of the gradle:. unit, naming the script to trace it in.
            val task = module.buildService.runTask(folder, "gradle:.", ":test", "build.gradle.kts")
            assertEquals(emptyList<Any>(), task.runs)
            val source = task.source!!
            // file, line, start and end: the java line is 2, and the plugins block around it runs
            // from 1 to 3.
            assertEquals(listOf<Any?>("build.gradle.kts", 2, 1, 3), listOf(source.file, source.line, source.startLine, source.endLine))
            assertEquals("The plugin java applied here brings test.", source.why)
        }
    }
}
