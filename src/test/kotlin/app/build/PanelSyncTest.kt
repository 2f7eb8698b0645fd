/*
 * Drives the build panels through a CompilerModule's StructureService on a temporary git
 * repository holding several kinds of project. The tests list a folder's projects and their trees,
 * follow a Cargo sync from start to finish and then reopen the stores from the same data folder,
 * start a language server for one named project, and check the registry's kind-to-sync routing.
 * Module stores live beside the scanned folder, so every run shares one data folder while the
 * workspace is rebuilt per test.
 */
package app.build

import com.altatix.client.response.StructureProjectResponse
import com.altatix.compiler.structure.panel.GradleTasksSync
import com.altatix.compiler.structure.panel.MavenDependencySync
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The build panels through the start's [StructureService], on a folder with a project of each of five kinds. */
class PanelSyncTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The workspace and the module's data are sibling folders, so scanning the workspace never
     * picks up the stores.
     */
    private val folder get() = dir.resolve("ws")
    private val data get() = dir.resolve("data")

    /**
     * Writes a file under the workspace, creating its parent folders first.
     */
    private fun write(path: String, text: String) {
        val file = folder.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /** Maven, Node, Cargo, Make and Bazel projects in one git repository; gives the folder's files and the commit. */
    private fun workspace(): Pair<List<String>, String> {
        write("shop/pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>shop</artifactId><version>1</version></project>")
        write("web/package.json", """{"name": "web", "scripts": {"start": "node index.js"}}""")
        write("crate/Cargo.toml", "[package]\nname = \"crate\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
        write("crate/src/main.rs", "fn main() {}\n")
        write("tool/Makefile", "all:\n\tcc -o tool tool.c\n")
        write("tool/tool.c", "int main(void) { return 0; }\n")
        write("bzl/MODULE.bazel", "module(name = \"bzl\")\n")
        write("bzl/BUILD", "cc_binary(name = \"hello\", srcs = [\"hello.c\"])\n")
        write("bzl/hello.c", "int main(void) { return 0; }\n")
        git("init", "-q")
        // The identity is passed inline so the commit works without any global git settings, and
        // --allow-empty commits even though nothing was staged.
        git("-c", "user.name=a", "-c", "user.email=a@example.com", "commit", "-q", "--allow-empty", "-m", "start")
        return ProjectFiles.scan(folder).paths to git("rev-parse", "HEAD").trim()
    }

    private fun git(vararg args: String): String {
        val process = ProcessBuilder(listOf("git", *args)).directory(folder.toFile()).redirectErrorStream(true).start()
        // Reads all output before waiting, then asserts exit code 0 with that output as the
        // failure message.
        return process.inputStream.reader().readText().also { assertEquals(0, process.waitFor(), it) }
    }

    /**
     * Finds exactly one project with the id, failing if there are none or several.
     */
    private suspend fun StructureService.project(files: List<String>, id: String): StructureProjectResponse =
        structure(folder, files).projects.single { it.id == id }

    @Test
    fun `a folder's projects, each once, with their repository's revision, each project's tree, and a 404 once a project is gone`() = runBlocking {
        // These projects are written before workspace() scans and commits, so they are part of the
        // listed files.
        write("ts/package.json", """{"name": "ts-app", "devDependencies": {"typescript": "^5.3.0"}}""")
        write("ts/tsconfig.json", "{}")
        write("gr/build.gradle", "plugins {\n    id 'java'\n}\n")
        val (files, commit) = workspace()
        CompilerModule(data).use { module ->
            val service = module.structure
            val structure = service.structure(folder, files)
            val ids = structure.projects.map { it.id }
            // Each project id must appear only once.
            assertEquals(ids.distinct(), ids)
            assertTrue(ids.containsAll(listOf("typescript:ts", "gradle:gr")), "$ids")
            val trees = listOf("maven:shop", "node:web", "cargo:crate", "make:tool", "bazel:bzl").associateWith { id ->
                service.structureTree(folder, files, id).tree.map { it.id }
            }
            assertTrue(trees.values.all { it.isNotEmpty() }, "$trees")
            // The make project shows only the cpp server.
            assertEquals(setOf("cpp"), structure.projects.single { it.id == "make:tool" }.servers.map { it.languageId }.toSet())
            // The single repository found reports the commit made in workspace() as its revision.
            assertEquals(listOf(commit), structure.repositories.map { it.currentRevision })
            assertEquals("", structure.projects.single { it.id == "cargo:crate" }.repository)

            // After the crate is deleted, a fresh scan no longer lists it and asking for its tree
            // fails with exit code 404.
            folder.resolve("crate").toFile().deleteRecursively()
            val left = ProjectFiles.scan(folder).paths
            assertTrue(service.structure(folder, left).projects.none { it.id == "cargo:crate" })
            val gone = assertThrows<ToolException> { runBlocking { service.structureTree(folder, left, "cargo:crate") } }
            assertEquals(404, gone.getExitCode())
        }
    }

    @Test
    fun `a Cargo sync runs through the run engine, signals a change, and its nodes are found again after the stores are reopened`() = runBlocking {
        val (files, _) = workspace()
        val synced = CompilerModule(data).use { module ->
            val service = module.structure
            // Starting undispatched subscribes to changes before structureAt starts the sync, so
            // the change signal cannot be missed; it waits until the project has a sync time and
            // no run id.
            val done = async(start = CoroutineStart.UNDISPATCHED) {
                service.changes().first { service.project(files, "cargo:crate").let { it.syncedAt != null && it.runId == null } }
            }
            service.structureAt(folder, files, "cargo:crate")
            // Allows up to two minutes, since the sync runs a real Cargo process.
            withTimeout(120_000) { done.await() }
            service.project(files, "cargo:crate")
        }
        assertNull(synced.lastKey)
        assertFalse(synced.stale)
        // A new module on the same data folder must report the same sync time, not stale, and
        // still give the recorded sync nodes.
        CompilerModule(data).use { module ->
            val project = module.structure.project(files, "cargo:crate")
            assertEquals(synced.syncedAt to false, project.syncedAt to project.stale)
            val tree = module.structure.structureTree(folder, files, "cargo:crate").tree
            assertTrue(tree.any { it.group == "sync" }, "${tree.map { it.id to it.group }}")
        }
    }

    @Test
    fun `structureFor starts the server for the project it names and returns that project showing it`() = runBlocking {
        write("py/pyproject.toml", "[project]\nname = \"py\"\n")
        write("py/a.py", "x = 1\n")
        val files = ProjectFiles.scan(folder).paths
        CompilerModule(data).use { module ->
            module.openFolder = folder
            val project = module.structure.structureFor(folder, files, "python:py", "python").projects.single()
            assertEquals("python:py", project.id)
            val server = project.servers.single { it.languageId == "python" }
            // The server may still be starting, so any of three states is accepted.
            assertTrue(server.state in setOf("starting", "working", "ready"), "$server")
            // A language with no server for the project gives exit code 404.
            val unknown = assertThrows<ToolException> { runBlocking { module.structure.structureFor(folder, files, "python:py", "cobol") } }
            assertEquals(404, unknown.getExitCode())
        }
    }

    @Test
    fun `the registry routes each kind that syncs to its sync source, and others to none`() {
        val registry = PanelRegistry.create()
        val sources = mapOf(
            "gradle" to GradleTasksSync::class, "maven" to MavenDependencySync::class, "cargo" to CargoSyncProvider::class,
            "xcode" to XcodePanelProvider::class, "go" to GoProjectResolver::class, "bazel" to BazelPanelSource::class,
            "cmake" to CMakeProjectProvider::class, "meson" to MesonRunProvider::class, "ninja" to NinjaRunProvider::class,
            "buck2" to Buck2SyncProvider::class, "bundler" to RakeNodeProvider::class,
        )
        // Compares the class of each kind's sync source with the expected one, so a missing source
        // shows up as null.
        assertEquals(sources, sources.mapValues { (kind, _) -> registry.syncFor(kind)?.let { it::class } })
        assertNull(registry.syncFor("node"))
    }
}
