/*
 * Tests the stores that CompilerModule keeps in one database under its data folder: build records,
 * build measures, sync records with their graphs and hashes, language server sync timings and
 * environment choices. One test writes to every store, closes the module, and reads everything
 * back through a new module on the same folder. Another checks how many measures and timings are
 * kept, and the last checks that records written for one workspace folder are not returned for
 * another. The in-memory MeasureCache and InMemorySyncStore are held to the same cap and the same
 * separation.
 */
package app.build

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.store.BuildRecord
import com.altatix.compiler.store.StoredProblem
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.languagehost.ServerSyncTiming
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StoresTest {
    /**
     * Every measure belongs to maven:core and ends 10 after it starts; startedAt is what the trim
     * test orders by.
     */
    private fun measure(id: String, startedAt: Long, steps: List<BuildStepResponse> = emptyList()) =
        BuildMeasureResponse(id, "maven:core", "build", startedAt, startedAt + 10, "passed", 10, steps = steps)

    /**
     * Timings are stored under the workspace root given here, which is what timingsIn(root) looks
     * up.
     */
    private fun timing(root: Path, startedAt: Long) =
        ServerSyncTiming(root, root.resolve("app"), "kotlin", "import", startedAt, startedAt + 5, "sync", "ok")

    @Test
    fun `every store keeps what was written after the database is closed and opened again`(@TempDir dir: Path) {
        val data = dir.resolve("data")
        val root = dir.resolve("ws")
        // Carries a stored problem and a revision, so nested lists and optional fields must
        // survive the round trip.
        val record = BuildRecord("failed", 1, 2, "r1", listOf("mvn"), problems = listOf(StoredProblem("A.kt", 3, severity = "error", message = "no")), revision = 4)
        val step = BuildStepResponse("compile", kind = "module", outcome = "built", durationMs = 7)
        val sync = SyncRecord(5, "abc", listOf(BuildPanelNodeResponse(id = "t", name = "test", kind = "task")))
        val graph = DependencyGraph(listOf(DependencyComponent("app", "root")))
        CompilerModule(data).use { m ->
            m.buildRecords.storeRecord("$root", "maven:core", record)
            m.measures.saveMeasure("$root", measure("m1", 100, listOf(step)))
            m.syncStore.saveRecord("$root", "p", sync)
            m.syncStore.saveGraphs("$root", "p", mapOf("deps" to graph))
            m.syncStore.saveHashes("$root", "p", mapOf("index" to "x"))
            runBlocking { m.timings.saveAsync(timing(root, 1000)) }
            m.environmentChoices.writeValue("$root", "p", "jdk", "17")
            // Writing the same key twice keeps only the later value, as the read of 21 below
            // shows.
            m.environmentChoices.writeValue("$root", "p", "jdk", "21")
        }
        // All stores share the one compiler.db file in the data folder.
        assertTrue(Files.isRegularFile(data.resolve("compiler.db")))
        CompilerModule(data).use { m ->
            assertEquals(mapOf("maven:core" to record), m.buildRecords.loadRecords("$root"))
            assertEquals(measure("m1", 100, listOf(step)), m.measures.getMeasure("$root", "maven:core", "m1"))
            // The listed measure equals one built without steps, while getMeasure above returns it
            // with them.
            assertEquals(listOf(measure("m1", 100)), m.measures.listMeasures("$root", "maven:core"))
            // Task runs are listed per step name and compared with what createTaskRun gives for
            // the saved step.
            assertEquals(listOf(BuildMeasureStore.createTaskRun("m1", 100, step)), m.measures.listTaskRuns("$root", "maven:core", "compile"))
            assertEquals(sync, m.syncStore.getRecord("$root", "p"))
            // copyRecords returns each record with its sections emptied, while getRecord keeps
            // them.
            assertEquals(mapOf("p" to sync.copy(sections = emptyList())), m.syncStore.copyRecords("$root"))
            assertEquals(graph, m.syncStore.loadGraph("$root", "p", "deps"))
            assertEquals(mapOf("p" to mapOf("deps" to graph)), m.syncStore.graphsFor("$root"))
            assertEquals("x", m.syncStore.resolveKey("$root", "p", "index"))
            assertEquals(listOf(timing(root, 1000)), m.timings.timingsIn(root))
            assertEquals(mapOf("jdk" to "21"), m.environmentChoices.readValues("$root", "p"))
        }
    }

    @Test
    fun `measures and timings are trimmed to the newest 100 and 20`(@TempDir dir: Path) {
        val root = dir.resolve("ws")
        CompilerModule(dir).use { m ->
            (1..101L).forEach { m.measures.saveMeasure("$root", measure("m$it", it)) }
            // 21 timings: the oldest is dropped, leaving 20.
            runBlocking { (1..21L).forEach { m.timings.saveAsync(timing(root, it)) } }
            val measures = m.measures.listMeasures("$root", "maven:core")
            // Listed newest first.
            assertEquals((101L downTo 2L).toList(), measures.map { it.startedAt })
            assertNull(m.measures.getMeasure("$root", "maven:core", "m1"))
            assertEquals((21L downTo 2L).toList(), m.timings.timingsIn(root).map { it.startedAt })
        }
        // The in-memory cache keeps the same cap of 100 and drops the same oldest measure.
        val memory = MeasureCache()
        (1..101L).forEach { memory.saveMeasure("$root", measure("m$it", it)) }
        assertEquals(100, memory.listMeasures("$root", "maven:core").size)
        assertNull(memory.getMeasure("$root", "maven:core", "m1"))
    }

    @Test
    fun `records of one folder are not seen from another`(@TempDir dir: Path) {
        val a = dir.resolve("a")
        // The path of ab begins with the path of a, so this also checks that a folder does not see
        // records of another whose path is a prefix of its own.
        val b = dir.resolve("ab")
        CompilerModule(dir).use { m ->
            m.buildRecords.storeRecord("$a", "u", BuildRecord("passed"))
            m.measures.saveMeasure("$a", measure("m1", 1))
            m.syncStore.saveRecord("$a", "p", SyncRecord(1, "h", emptyList()))
            m.syncStore.saveGraphs("$a", "p", mapOf("deps" to DependencyGraph(emptyList())))
            runBlocking { m.timings.saveAsync(timing(a, 1)) }
            m.environmentChoices.writeValue("$a", "p", "jdk", "17")
            assertEquals(emptyMap<String, BuildRecord>(), m.buildRecords.loadRecords("$b"))
            assertEquals(emptyList<BuildMeasureResponse>(), m.measures.listMeasures("$b", "maven:core"))
            assertNull(m.syncStore.getRecord("$b", "p"))
            assertEquals(emptyMap<String, Any>(), m.syncStore.graphsFor("$b"))
            assertEquals(emptyList<ServerSyncTiming>(), m.timings.timingsIn(b))
            assertEquals(emptyMap<String, String>(), m.environmentChoices.readValues("$b", "p"))
        }
        // The in-memory sync store keeps the two folders apart in the same way.
        val memory = InMemorySyncStore()
        memory.saveRecord("$a", "p", SyncRecord(1, "h", emptyList()))
        memory.saveGraphs("$a", "p", mapOf("deps" to DependencyGraph(emptyList())))
        assertNull(memory.getRecord("$b", "p"))
        assertEquals(emptyMap<String, Any>(), memory.graphsFor("$b"))
    }
}
