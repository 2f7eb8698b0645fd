/*
 * Tests the Cargo and Go build panels. They are built three ways: as static nodes from the
 * manifests on disk, as a Cargo.lock graph expanded into a dependency tree, and through real syncs
 * that run cargo metadata and go list via BuildClient and then parse the captured log. Each test
 * writes a small project into the temp dir, scans it with ProjectFiles.scan and passes one
 * PanelProject description to a provider. The recursive find helpers locate nodes by id anywhere
 * in the returned tree. The sync tests need cargo and go installed, since their input is the
 * tools' real output.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CargoGoPanelTest {
    @TempDir lateinit var dir: Path

    /**
     * trimIndent plus a trailing newline, creating parent folders first; assertion line numbers
     * count from the first line of the trimmed text.
     */
    private fun write(path: String, text: String) =
        dir.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent() + "\n") }

    /**
     * Depth-first: returns this node if the id matches, else the first match among the children in
     * order, or null.
     */
    private fun BuildPanelNodeResponse.find(id: String): BuildPanelNodeResponse? =
        if (this.id == id) this else children.firstNotNullOfOrNull { it.find(id) }

    /**
     * Unlike the node version, this one throws NoSuchElementException when no root holds the id,
     * so a missing node fails the test at the lookup.
     */
    private fun List<BuildPanelNodeResponse>.find(id: String) = firstNotNullOf { it.find(id) }

    /**
     * Describes the root Cargo project passed to every Cargo provider call in this class.
     */
    private val cargo = PanelProject("cargo:", "cargo", "app", "", "Cargo.toml")

    /** A workspace of two crates: `app` (a binary with an integration test and features) and `crates/util` (a library). */
    private fun workspace(external: Boolean) {
        write("Cargo.toml", """
            [package]
            name = "app"
            version = "0.1.0"
            edition = "2021"

            [workspace]
            members = ["crates/util"]

            [dependencies]
            util = { path = "crates/util" }
            log = "0.4"

            [dev-dependencies]
            gone = "1"

            [features]
            default = ["fast"]
            fast = []
            extra = ["util/big"]

            [profile.ci]
            inherits = "release"
        """.trimIndent().lines().filter { external || "log" !in it && "gone" !in it && "dev-dep" !in it }.joinToString("\n"))
        // util declares the big feature, which app's extra feature turns on through util/big.
        write("crates/util/Cargo.toml", """
            [package]
            name = "util"
            version = "0.2.0"
            edition = "2021"

            [features]
            big = []
        """)
        write("src/main.rs", "fn main() {}")
        // tests/smoke.rs becomes the integration test target smoke.
        write("tests/smoke.rs", "#[test] fn smoke() {}")
        write("crates/util/src/lib.rs", "pub fn one() -> i32 { 1 }")
    }

    @Test
    fun `a Cargo workspace shows its crates, features, profiles and the Cargo lock graph`() {
        workspace(external = true)
        write("Cargo.lock", """
            version = 4

            [[package]]
            name = "app"
            version = "0.1.0"
            dependencies = ["log", "util"]

            [[package]]
            name = "log"
            version = "0.4.22"
            source = "registry+https://github.com/rust-lang/crates.io-index"

            [[package]]
            name = "util"
            version = "0.2.0"
        """)
        val files = ProjectFiles.scan(dir)
        val provider = CargoPanelProvider()
        val nodes = provider.buildNodes(cargo, files, emptyList())
        assertEquals(listOf("tasks", "targets", "crates", "features", "dependencies"), nodes.map { it.id })
        // The test target launches as cargo test --test smoke.
        assertEquals(listOf("cargo", "test", "--test", "smoke"), nodes.find("target::test:smoke").runConfiguration!!.launch.let { listOf(it.executable) + it.args })
        assertEquals("src/main.rs", nodes.find("target::bin:app").file)
        assertEquals("crates/util/src/lib.rs", nodes.find("target:crates/util:lib:util").file)
        // Two crates: app's features sit under its package row, default first, each on its line.
        val features = nodes.find("features:")
        // Lines are those of the full root Cargo.toml: the [features] header is 16, so default,
        // fast and extra are 17, 18 and 19.
        assertEquals(listOf("default" to 17, "fast" to 18, "extra" to 19), features.children.map { it.name to it.line })
        // children[1] is fast, which default lists, hence on by default.
        assertEquals("on by default", features.children[1].description)
        // Cargo's built-in dev and release come first, then the manifest's custom ci.
        assertEquals(listOf("dev", "release", "ci"), nodes.find("profiles").children.map { it.name })

        // The lock graph: the path crate is a project, the registry crate a library, and a declared
        // crate the lock lacks stays unresolved.
        val resolved = nodes.find("resolved:.")
        // The resolved node carries the key the lock graph is built from; each !! fails the test
        // if a value is missing.
        val graph = provider.buildGraph(cargo, files, resolved.graphKey!!)!!
        // log has a registry source in the lock and becomes a library; app and util have none and
        // are shown as projects.
        assertEquals(listOf("app" to "project", "log" to "library", "util" to "project"), graph.components.map { it.name to it.kind })
        val tree = provider.buildNodesFromGraph(cargo, files, ".", graph)
        // log and util, which the lock lists for app, come first, then gone, which the lock lacks;
        // each row keeps its line in Cargo.toml.
        assertEquals(listOf("log" to 11, "util" to 10, "gone" to 14), tree.map { it.name to it.line })
        // range is the declared requirement: 0.4 for log and none for the path crate util; for
        // gone the unresolved text takes its place.
        assertEquals(listOf("0.4", null, "Not in Cargo.lock"), tree.map { it.dependency!!.range ?: it.dependency!!.unresolved })
        // gone is declared under [dev-dependencies].
        assertEquals("dev", tree[2].dependency!!.scope)
    }

    @Test
    fun `without a Cargo lock the dependencies come from each manifest`() {
        workspace(external = true)
        val nodes = CargoPanelProvider().buildNodes(cargo, ProjectFiles.scan(dir), emptyList())
        val app = nodes.find("dependencies:")
        // Without a lock, the app crate's dependency tables are listed by their table names.
        assertEquals(listOf("dependencies", "dev-dependencies"), app.children.map { it.name })
        // util shows its path and kind project; log shows its requirement 0.4 and kind library.
        assertEquals(listOf("path crates/util" to "project", "0.4" to "library"), app.children[0].children.map { it.description to it.dependency!!.kind })
    }

    @Test
    fun `a real Cargo sync runs cargo metadata through the run engine and reads its crates`() = runBlocking {
        // Keeps the registry crates out of the manifest for the real cargo run.
        workspace(external = false)
        val files = ProjectFiles.scan(dir)
        val sync = CargoSyncProvider()
        val output = BuildClient().use { client ->
            val run = client.startRun(dir, "sync:cargo", sync.createRunConfiguration(cargo, files))
            // toList suspends until the log flow completes, then the chunks are joined into the
            // text that buildSyncNodes parses.
            client.runLog(run.id).toList().joinToString("")
        }
        val nodes = sync.buildSyncNodes(cargo, files, output)
        // output is passed as the failure message, so a failing assertion prints what cargo
        // printed.
        assertEquals(listOf("targets", "crates"), nodes.map { it.id }, output)
        assertEquals(listOf("bin", "test"), nodes[0].children.map { it.name })
        assertEquals("sync", nodes[0].group)
        val util = nodes.find("crate:crates/util")
        // The crate node points at its own manifest, and its one target's one child points at
        // lib.rs.
        assertEquals("crates/util/Cargo.toml" to "crates/util/src/lib.rs", util.file to util.children.single().children.single().file)
    }

    /**
     * Describes the root Go module, whose manifest is go.mod.
     */
    private val go = PanelProject("go:", "go", "gm", "", "go.mod")

    private fun module() {
        // cmd/tool is a main package and internal/calc has a test file; testdata/x.go sits in a
        // testdata folder, and the asserts below expect exactly one command and one test package.
        write("go.mod", "module example.com/gm\n\ngo 1.19")
        write("cmd/tool/main.go", "// Tool runs.\npackage main\n\nfunc main() {}")
        write("internal/calc/calc.go", "package calc\n\nfunc Add(a, b int) int { return a + b }")
        write("internal/calc/calc_test.go", "package calc\n\nimport \"testing\"\n\nfunc TestAdd(t *testing.T) {}")
        write("testdata/x.go", "package x")
    }

    @Test
    fun `a Go module shows its commands and tests, and a real go list sync gives the same packages`() = runBlocking {
        module()
        val files = ProjectFiles.scan(dir)
        val nodes = GoPanelProvider().buildNodes(go, files, emptyList())
        assertEquals(listOf("tasks", "commands", "tests"), nodes.map { it.id })
        val tool = nodes[1].children.single()
        // A command launches as go run on its package folder written with a ./ prefix.
        assertEquals("tool" to listOf("go", "run", "./cmd/tool"), tool.name to tool.runConfiguration!!.launch.let { listOf(it.executable!!) + it.args })
        // The test node runs go test on the package folder.
        assertEquals(listOf("test", "./internal/calc"), nodes[2].children.single().runConfiguration!!.launch.args)

        val sync = GoProjectResolver()
        val output = BuildClient().use { client ->
            val run = client.startRun(dir, "sync:go", sync.createRunConfiguration(go, files))
            client.runLog(run.id).toList().joinToString("")
        }
        val synced = sync.buildSyncNodes(go, files, output)
        assertEquals(listOf("commands", "tests"), synced.map { it.id }, output)
        assertEquals("example.com/gm/cmd/tool" to "cmd/tool/main.go", synced[0].children.single().let { it.description to it.file })
        assertEquals(listOf("sync"), synced.map { it.group }.distinct())
        assertEquals("internal/calc/calc.go", synced[1].children.single().file)
        // Output holding no package JSON, such as this go message, parses to null rather than to
        // an empty list.
        assertNull(sync.parsePackages("go: no module dependencies to download\n", dir, ""))
        // A go.work module's package keeps the module's folder in its paths.
        val nested = """{"Dir": "$dir/svc/api", "ImportPath": "example.com/svc/api", "Name": "api", "Module": {"Dir": "$dir/svc"}, "GoFiles": ["api.go"]}"""
        // Dir and Module.Dir are absolute; the package comes back relative to the scan root as
        // svc/api, with its file svc/api/api.go.
        assertEquals("svc/api" to "svc/api/api.go", sync.parsePackages(nested, dir, "")!!.single().let { it.dir to it.file })
    }
}
