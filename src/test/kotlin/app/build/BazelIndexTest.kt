/*
 * Checks the Bazel index and what is computed over it. The index BazelIndexer builds from the test
 * workspace's BUILD files must match the one BazelIndexReader parses from recorded query XML.
 * RuleGraph over that index answers which targets a change affects, the paths between targets and
 * the tests depending on a target. BazelAqueryParser turns recorded aquery output into compile
 * commands with absolute paths.
 */
package app.build

import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelNeed
import com.altatix.compiler.bazel.BazelPlaces
import com.altatix.compiler.bazel.BazelSource
import com.altatix.compiler.bazel.BazelStep
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BazelIndexTest {
    /**
     * Recorded files are read relative to the working directory, which must be the project folder.
     */
    private fun resource(name: String) = Files.readString(Path.of("src/test/resources/bazel", name))

    @Test
    fun `the index from BUILD files alone matches the one read from bazel query XML`(@TempDir root: Path) {
        val files = BazelTestWorkspace.write(root)
        val fromFiles = BazelIndexer.buildIndex(files, "")
        // The output of `bazel query --output=xml 'kind(rule, //...)'` on the same workspace, made at /WS.
        val fromQuery = BazelIndexReader.parseQuery(resource("query.xml").replace("/WS", root.toString()), root)!!
        // Sorting by label makes the comparison independent of the order in which each source
        // lists its rules.
        fun summary(index: BazelIndex) = index.rules.sortedBy { it.label }.map { listOf(it.label, it.kind, it.file, it.line, it.sources, it.needs) }
        assertEquals(summary(fromQuery), summary(fromFiles))
        val lib = fromFiles.rules.single { it.label == "//lib:cart" }
        assertEquals(listOf(BazelSource("lib/cart.cc", "srcs"), BazelSource("lib/cart.h", "hdrs")), lib.sources)
        // An alias records its target as a need under the attribute `actual`.
        assertEquals(listOf(BazelNeed("//app:main", "actual")), fromFiles.rules.single { it.label == "//app:run" }.needs)
        // The alias and the rule of an executable .bzl class run; they keep their kinds.
        assertEquals(
            mapOf("//app:main" to "run", "//app:main_test" to "test", "//app:run" to "run", "//app:ship" to "run", "//lib:cart" to "build"),
            fromFiles.rules.associate { it.label to BazelRuleUtils.runCommand(it) },
        )
        // Only the alias and the deploy rule carry `runs`. cc_binary and cc_test still get run and
        // test from runCommand through their kinds.
        assertEquals(listOf("alias", "deploy"), fromFiles.rules.filter { it.runs != null }.map { it.kind })
    }

    @Test
    fun `the rule graph over the index finds what a change affects and the paths between targets`(@TempDir root: Path) {
        val graph = RuleGraph(BazelIndexer.buildIndex(BazelTestWorkspace.write(root), ""))
        // The three files are a listed source, a package's BUILD file, and a file no target lists.
        val affected = graph.affected(listOf("lib/cart.cc", "lib/BUILD", "README.md"))
        assertEquals(listOf("source", "package", "unlisted"), affected.files.map { it.how })
        // `targets` adds everything depending on //lib:cart, including the alias //app:run.
        // //app:ship depends on nothing here and stays out.
        assertEquals(listOf("//lib:cart"), affected.direct)
        assertEquals(listOf("//lib:cart", "//app:main", "//app:main_test", "//app:run"), affected.targets)
        // `tests` keeps only the test rules among the targets. `everything` stays false because
        // none of these files affects the whole workspace.
        assertEquals(listOf("//app:main_test") to false, affected.tests to affected.everything)
        // Changing .bazelrc alone sets `everything`.
        assertEquals(true, graph.affected(listOf(".bazelrc")).everything)
        // At most 5 paths are asked for. The single path passes through the alias, each step
        // naming the attribute it came through; the first step has none.
        val paths = graph.findPaths("//app:run", "//lib:cart", 5)
        assertEquals(listOf(listOf(BazelStep("//app:run"), BazelStep("//app:main", "actual"), BazelStep("//lib:cart", "deps"))) to 1L, paths.paths to paths.total)
        assertEquals(listOf("//app:main_test"), graph.transitiveTestDependents("//lib:cart"))
    }

    @Test
    fun `aquery output becomes compile commands with absolute paths`() {
        // Among the expected paths, bazel-out resolves under the second path given here and
        // external/ under the third.
        val places = BazelPlaces(Path.of("/ws"), Path.of("/ob/execroot/__main__"), Path.of("/ob"))
        // The output of `bazel aquery --output=jsonproto 'mnemonic("CppCompile|ObjcCompile", //...)'`, flags cut short.
        val commands = BazelAqueryParser.parseAquery("Loading: 2 packages\n" + resource("aquery.json"), places)
        assertEquals(listOf("/ws/app/main.cc", "/ws/lib/cart.cc"), commands.map { it.file })
        val lib = commands[1]
        assertEquals("/ws", lib.directory)
        // `-iquote .` and the source lib/cart.cc stay relative to the directory /ws; the bazel-out
        // paths become absolute.
        assertEquals(
            listOf(
                "/usr/bin/gcc", "-std=c++0x", "-MF", "/ob/execroot/__main__/bazel-out/k8-fastbuild/bin/lib/_objs/cart/cart.pic.d",
                "-iquote", ".", "-iquote", "/ob/execroot/__main__/bazel-out/k8-fastbuild/bin",
                "-c", "lib/cart.cc", "-o", "/ob/execroot/__main__/bazel-out/k8-fastbuild/bin/lib/_objs/cart/cart.pic.o",
            ),
            lib.arguments,
        )
        // Pairs consecutive arguments and takes the first pair mentioning external/. That include
        // path resolves under /ob, not under the execution root.
        assertEquals("-iquote /ob/external/bazel_tools", commands[0].arguments.windowed(2).map { it.joinToString(" ") }.first { "external/" in it })
    }
}
