/*
 * Tests the agent tools a CompilerModule offers. Each test builds a module over temporary folders,
 * looks a tool up by name, runs it with JSON arguments and checks the text it answers. The Bazel
 * tools answer from the index a sync stored. `synced` therefore writes the shared workspace, saves
 * sync data made from a hand-written query XML into the module's sync store, and sets the open
 * folder before any tool runs. The remaining tests cover the caches bound into a host registry,
 * change detection through git, and the read_builds summary.
 */
package app.build

import com.altatix.ai.agent.ToolCall
import com.altatix.client.Json
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AgentToolsTest {
    /** The test workspace, with the index a Bazel sync stored for it: `//lib:fuzz` comes from a macro, so only the sync knows it. */
    private fun synced(root: Path, data: Path): CompilerModule {
        // The files are written first so the returned scan includes them; exportSyncData needs
        // that scan together with the query.
        val files = BazelTestWorkspace.write(root)
        // Builds one XML rule element whose location is an absolute path under root with ":1"
        // appended. Each attribute pair becomes a list holding one label: "deps" to "//lib:cart"
        // gives a deps list with the single label //lib:cart.
        fun rule(kind: String, label: String, at: String, vararg attrs: Pair<String, String>) =
            "<rule class=\"$kind\" location=\"$root/$at:1\" name=\"$label\">" +
                attrs.joinToString("") { (name, value) -> "<list name=\"$name\"><label value=\"$value\"/></list>" } + "</rule>"
        // Only four rules, with no //app:run or //app:ship. Answers that count four targets
        // therefore come from this stored index and not from the BUILD files. //lib:fuzz depends
        // on //lib:cart, so it counts among cart's tests.
        val query = "<query version=\"2\">" +
            rule("cc_library", "//lib:cart", "lib/BUILD:1", "srcs" to "//lib:cart.cc", "hdrs" to "//lib:cart.h") +
            rule("cc_binary", "//app:main", "app/BUILD:3", "srcs" to "//app:main.cc", "deps" to "//lib:cart") +
            rule("cc_test", "//app:main_test", "app/BUILD:9", "srcs" to "//app:main_test.cc", "deps" to "//lib:cart") +
            rule("cc_test", "//lib:fuzz", "lib/BUILD:1", "deps" to "//lib:cart") + "</query>"
        val project = PanelProject("bazel:.", "bazel", "shop", "", "WORKSPACE")
        val module = CompilerModule(data)
        // The exported sync data is saved under the root path and the project id. With openFolder
        // set to root, the Bazel tools find it.
        module.syncStore.saveHashes(root.toString(), project.id, BazelPanelSource().exportSyncData(project, files, query, false))
        module.openFolder = root
        return module
    }

    /**
     * `single` fails unless exactly one tool has that name. The arguments string is parsed into a
     * JSON tree, the suspending execute runs to completion, and only the text of its result is
     * returned.
     */
    private fun CompilerModule.call(tool: String, arguments: String): String =
        runBlocking { agentTools.single { it.name == tool }.execute(ToolCall(Json.mapper.readTree(arguments))) }.text

    @Test
    fun `the Bazel tools answer for a file, a target, a path and changed files from the synced index`(@TempDir root: Path, @TempDir data: Path) =
        synced(root, data).use { module ->
            val file = module.call("bazel_file", """{"path": "lib/cart.h"}""").lines()
            // cart.h is listed by one target, //lib:cart as hdrs.
            assertEquals("`lib/cart.h` is a source file in Bazel workspace `.`: 1 target lists it. From Bazel’s last Sync.", file[0])
            assertEquals(listOf("Package: //lib (lib/BUILD)", "Listed by (1):", "- //lib:cart (cc_library, hdrs) lib/BUILD:1"), file.subList(1, 4))
            // The run line still names two tests, both depending on //lib:cart. That includes
            // //lib:fuzz, which only the synced index holds.
            assertEquals("To run those tests: `bazel test //app:main_test //lib:fuzz`, run in `.`.", file.last())
            // A file whose own folder has no build file belongs to the nearest package above it.
            Files.createDirectories(root.resolve("lib/impl"))
            Files.writeString(root.resolve("lib/impl/extra.cc"), "\n")
            assertEquals("Package: //lib (lib/BUILD)", module.call("bazel_file", """{"path": "lib/impl/extra.cc"}""").lines()[1])
            val target = module.call("bazel_target", """{"label": "app:main"}""").lines()
            // The label was given without its leading //. The Needs section shows the one
            // dependency with the attribute that names it.
            assertTrue("Needs (1):\n- //lib:cart (cc_library, deps) lib/BUILD:1" in target.joinToString("\n"), target.toString())
            val paths = module.call("bazel_paths", """{"from": "//app:main_test", "to": "//lib:cart"}""").lines()
            // The first entry is a heading. The first path has one step, attributed to deps.
            assertEquals("1. //app:main_test → //lib:cart (deps)", paths[1])
            val affected = module.call("bazel_affected", """{"files": ["lib/cart.cc", "lib/cart.cc"]}""")
            // The file is given twice but counts once. Its four targets are //lib:cart,
            // //app:main, //app:main_test and //lib:fuzz; the two tests are main_test and fuzz.
            assertTrue(affected.startsWith("1 file given affects 4 targets of Bazel workspace `.`, 2 of them tests."), affected)
            assertTrue(affected.endsWith("To run them: `bazel test //app:main_test //lib:fuzz`, run in `.`."), affected)
            // An empty argument object throws ToolInputException, whose message names the `path`
            // argument the call needs.
            assertEquals("Give `path`: the file, relative to the open folder.", assertThrows<ToolInputException> { module.call("bazel_file", "{}") }.message)
        }

    @Test
    fun `the host's registry gets the panel and Bazel caches, each reporting the folder and emptied by its clear`(@TempDir root: Path, @TempDir data: Path) =
        synced(root, data).use { module ->
            val caches = mutableMapOf<String, Pair<() -> Any, () -> Unit>>()
            // The registry keeps each cache's report and clear functions by name, so the test can
            // call them afterwards.
            module.bindListeners(object : ReportRegistry {
                override fun add(name: String, report: () -> Any, clear: () -> Unit) { caches[name] = report to clear }
            })
            // Structuring the root, then calling a Bazel tool, gives the checked caches an entry
            // keyed by the root path.
            runBlocking { module.structure.structure(root, ProjectFiles.scan(root).paths) }
            module.call("bazel_file", """{"path": "lib/cart.h"}""")
            assertEquals(setOf("Build panels · trees", "Build panels · status", "Bazel · targets"), caches.keys)
            // Only the status and Bazel caches are checked for contents and clearing; the trees
            // cache only has to be registered.
            for (name in listOf("Build panels · status", "Bazel · targets")) {
                val (report, clear) = caches.getValue(name)
                assertTrue((report() as Map<*, *>).containsKey(root.toString()), "$name: ${report()}")
                clear()
                // Map equality ignores type arguments, so emptyMap<String, Int> equals any empty
                // map that report returns.
                assertEquals(emptyMap<String, Int>(), report(), name)
            }
        }

    @Test
    fun `bazel_affected without files reads git's changes since the last commit`(@TempDir root: Path, @TempDir data: Path) =
        synced(root, data).use { module ->
            for (args in listOf(listOf("init", "-q"), listOf("add", "-A"), listOf("commit", "-q", "-m", "first"))) {
                // Each git command runs in root with an inline name and email, so the commit needs
                // no user configuration. Exit code 0 is required, so git must be on the PATH.
                assertEquals(0, ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(root.toFile()).start().waitFor())
            }
            // One committed file is changed and one new file added; both count as changed. Only
            // main_test.cc is listed, by //app:main_test, so there is one target and it is a test.
            Files.writeString(root.resolve("app/main_test.cc"), "int main() { return 1; }\n")
            Files.writeString(root.resolve("app/extra.cc"), "\n")
            val affected = module.call("bazel_affected", "{}")
            assertTrue(affected.startsWith("2 files changed since the last commit affect 1 target of Bazel workspace `.`, 1 of them a test."), affected)
            assertTrue("- app/extra.cc: no target lists it" in affected, affected)
            // A base that git cannot resolve throws ToolInputException naming that base.
            assertEquals("Git has no `nope` to compare with here.", assertThrows<ToolInputException> { module.call("bazel_affected", """{"base": "nope"}""") }.message)
        }

    @Test
    fun `read_builds tells each project's build file and tasks with their commands`(@TempDir root: Path, @TempDir data: Path) =
        CompilerModule(data).use { module ->
            Files.createDirectories(root.resolve("shop"))
            Files.createDirectories(root.resolve("web"))
            // Two projects in sibling folders: a minimal POM and a package.json with one script.
            Files.writeString(root.resolve("shop/pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>shop</artifactId><version>1</version></project>")
            Files.writeString(root.resolve("web/package.json"), """{"name": "web", "scripts": {"start": "node index.js"}}""")
            // No sync data is stored for this module, so read_builds answers from the build files
            // alone.
            module.openFolder = root
            val all = module.call("read_builds", "{}")
            // The shop project comes first. The Maven section lists lifecycle commands such as
            // compile even though the POM declares none.
            assertTrue(all.startsWith("## Maven project \"shop\" in shop (build file shop/pom.xml)"), all)
            assertTrue("  - compile: `mvn compile`" in all && "## npm project \"web\" in web (build file web/package.json)" in all, all)
            val web = module.call("read_builds", """{"project": "web"}""")
            // With a project argument, only that project is answered. Entries 2 to 4 give the
            // folder the commands run in and the script mapped to `npm run start`.
            assertEquals(listOf("Command line, run in web:", "- Scripts (1):", "  - start: `npm run start`"), web.lines().subList(2, 5))
            assertTrue("Maven" !in web, web)
        }
}
