/*
 * Tests the Bazel build panel. BazelPanelProvider builds sections from the shared workspace plus a
 * MODULE.bazel. BazelPanelSource gives a default run request, which an imported .bazelrc can
 * switch off. A real query sync, launched through BuildClient, must give panel nodes and an
 * exported index that agree with the BUILD-file index. The second test needs Bazel installed.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.bazel.BazelIndex
import com.altatix.client.Json
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BazelPanelTest {
    private val project = PanelProject("bazel:.", "bazel", "shop", "", "WORKSPACE")

    /**
     * Pre-order flattening: each node comes before its descendants.
     */
    private fun BuildPanelNodeResponse.flatten(): List<BuildPanelNodeResponse> = listOf(this) + children.flatMap { it.flatten() }

    /**
     * Renders a node's run configuration as one command line with the executable first; null when
     * the node has none.
     */
    private fun command(node: BuildPanelNodeResponse) =
        node.runConfiguration?.let { (listOfNotNull(it.launch.executable) + it.launch.args).joinToString(" ") }

    @Test
    fun `the panel shows targets by package, tests, run commands by verb and MODULE_bazel dependencies`(@TempDir root: Path) {
        BazelTestWorkspace.write(root)
        // The second dependency sets dev_dependency. The bazel_dep lines are the third and fourth
        // lines of this text, which the dependency nodes must report.
        Files.writeString(root.resolve("MODULE.bazel"), "module(name = \"shop\")\n\nbazel_dep(name = \"rules_cc\", version = \"0.0.9\")\nbazel_dep(name = \"googletest\", version = \"1.14.0\", dev_dependency = True)\n")
        val files = ProjectFiles.scan(root)
        val sections = BazelPanelProvider().buildNodes(project, files, emptyList())
        assertEquals(listOf("tasks", "targets", "tests", "dependencies"), sections.map { it.id })
        assertEquals("bazel mod graph", command(sections[0].children.single { it.name == "mod graph" }))
        val packages = sections[1].children
        // Packages in label order. //app counts main, main_test, run and ship.
        assertEquals(listOf("//app" to "4 targets", "//lib" to "1 target"), packages.map { it.name to it.description })
        val targets = packages.flatMap { it.children }.associateBy { it.name }
        // cc_library builds and cc_test tests; every other rule here runs, the alias and the
        // deploy rule included.
        assertEquals(
            mapOf(
                "main" to "bazel run //app:main", "main_test" to "bazel test //app:main_test", "run" to "bazel run //app:run",
                "ship" to "bazel run //app:ship", "cart" to "bazel build //lib:cart",
            ),
            targets.mapValues { command(it.value) },
        )
        // An alias runs what it stands for and keeps its kind.
        assertEquals(listOf("alias", "app/BUILD", 15), targets.getValue("run").let { listOf(it.description, it.file, it.line) })
        // Only the cc_test appears under tests.
        assertEquals(listOf("//app:main_test"), sections[2].children.map { it.name })
        assertEquals(
            listOf("rules_cc" to "0.0.9", "googletest" to "1.14.0 · dev only"),
            sections[3].children.map { it.name to it.description },
        )
        assertEquals(listOf(3, 4), sections[3].children.map { it.line })
        // The modules sync runs unless an imported .bazelrc turns Bzlmod off.
        val source = BazelPanelSource()
        // `?.let` yields null when no request is given, which the assertion would catch.
        assertEquals("bazel mod graph --verbose --include_unused --output=json", source.createDefaultRunRequest(project, files)?.let {
            (listOfNotNull(it.launch.executable) + it.launch.args).joinToString(" ")
        })
        // Appends to tools/bazel.rc, which .bazelrc imports, so the option is only seen by
        // following the import. The earlier scan is reused because no file was added.
        Files.writeString(root.resolve("tools/bazel.rc"), "common --noenable_bzlmod\n", java.nio.file.StandardOpenOption.APPEND)
        assertNull(source.createDefaultRunRequest(project, files))
    }

    @Test
    fun `a real bazel query sync through the run engine gives the panel nodes and the stored index`(@TempDir root: Path) = runBlocking {
        val files = BazelTestWorkspace.write(root)
        // Limits the Bazel server's idle life to 10 seconds, so it ends soon after the test.
        Files.writeString(root.resolve(".bazelrc"), "startup --max_idle_secs=10\n", java.nio.file.StandardOpenOption.APPEND)
        val source = BazelPanelSource()
        // The run's whole log is collected, and `use` closes the client after it.
        val output = BuildClient().use { client ->
            val run = client.startRun(root, "sync", source.createRunConfiguration(project, files)!!)
            client.runLog(run.id).toList().joinToString("")
        }
        val nodes = source.buildSyncNodes(project, files, output)
        // A sync gives only the targets and tests sections.
        assertEquals(listOf("targets", "tests"), nodes.map { it.id })
        assertEquals(listOf("//app", "//lib"), nodes[0].children.map { it.name })
        assertEquals("bazel run //app:run", command(nodes.flatMap { it.flatten() }.single { it.id == "target://app:run" }))
        // The exported map holds the index as JSON under the key "index".
        val index = Json.mapper.readValue(source.exportSyncData(project, files, output, false).getValue("index"), BazelIndex::class.java)
        // Labels with their `runs` must equal those from the BUILD files; both sides are sorted by
        // label first.
        assertEquals(BazelIndexer.buildIndex(files, "").rules.sortedBy { it.label }.map { it.label to it.runs }, index.rules.sortedBy { it.label }.map { it.label to it.runs })
        assertNotNull(index.rules.single { it.label == "//lib:cart" }.file)
    }
}
