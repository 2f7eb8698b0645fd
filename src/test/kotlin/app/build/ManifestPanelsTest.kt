/*
 * Checks the .NET, Julia, R, LuaRocks and just panels. Each test writes a project's manifest
 * files, scans them and asserts on the tasks, commands and dependencies sections that the panel
 * returns. Where a lock file exists, it also checks the resolved graph and the tree built from it.
 * section picks a top-level section's children by id, command flattens a launch into executable
 * plus args, and row puts name, description and line in one string so one assertion covers all
 * three. The just test instead decodes a canned JSON dump against the justfile text.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The .NET, Julia, R, LuaRocks and just panels, read from the files each project holds. */
class ManifestPanelsTest {
    @TempDir lateinit var dir: Path

    /**
     * Writes trimmed text plus a newline, creating parent folders; line numbers in assertions
     * count from the first line of the trimmed text.
     */
    private fun write(path: String, text: String) =
        dir.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent() + "\n") }

    /**
     * single throws if the id is absent or repeated, so each section id must occur once at the top
     * level.
     */
    private fun List<BuildPanelNodeResponse>.section(id: String) = single { it.id == id }.children

    /**
     * listOfNotNull drops a null executable, so a launch without one yields only its args.
     */
    private fun BuildPanelNodeResponse.command() = runConfiguration!!.launch.let { listOfNotNull(it.executable) + it.args }

    /** A node as "name · description @ line", the way the panel shows it. */
    private fun BuildPanelNodeResponse.row() = "$name · $description @ $line"

    @Test
    fun `a dotnet web project offers its tasks, launch profiles and references with central versions`() {
        // Central package versions: a reference without a Version takes its version from this
        // file.
        write("Directory.Packages.props", """
            <Project>
              <ItemGroup>
                <PackageVersion Include="Newtonsoft.Json" Version="13.0.3" />
              </ItemGroup>
            </Project>
        """)
        write("web/Web.csproj", """
            <Project Sdk="Microsoft.NET.Sdk.Web">
              <PropertyGroup>
                <TargetFramework>net8.0</TargetFramework>
              </PropertyGroup>
              <ItemGroup>
                <ProjectReference Include="..\lib\Lib.csproj" />
                <PackageReference Include="Serilog" Version="3.1.1" />
                <PackageReference Include="Newtonsoft.Json" />
                <PackageReference Include="StyleCop.Analyzers">
                  <Version>1.1.118</Version>
                  <PrivateAssets>all</PrivateAssets>
                </PackageReference>
              </ItemGroup>
            </Project>
        """)
        // Two launch profiles, but only http ends up among the commands.
        write("web/Properties/launchSettings.json", """
            {
              "profiles": {
                "http": { "commandName": "Project", "applicationUrl": "http://localhost:5080" },
                "IIS Express": { "commandName": "IISExpress" }
              }
            }
        """)
        val project = PanelProject("dotnet:web", "dotnet", "Web", "web", "web/Web.csproj")
        val nodes = DotNetPanelProvider().buildNodes(project, ProjectFiles.scan(dir), emptyList())
        assertEquals(listOf("build", "run", "watch", "publish", "clean", "restore"), nodes.section("tasks").map { it.name })
        // run is the second task and passes the csproj by its file name only.
        assertEquals(listOf("dotnet", "run", "Web.csproj"), nodes.section("tasks")[1].command())
        val http = nodes.section("commands").single()
        // The description is the profile's applicationUrl, and 3 is the line where http starts in
        // launchSettings.json.
        assertEquals("http · http://localhost:5080 @ 3", http.row())
        assertEquals(listOf("dotnet", "run", "--project", "Web.csproj", "--launch-profile", "http"), http.command())
        // Lib is named after the referenced csproj and marked project, Newtonsoft.Json takes
        // 13.0.3 from Directory.Packages.props, and PrivateAssets all adds development to
        // StyleCop's description.
        assertEquals(
            listOf("Lib · project @ 6", "Serilog · 3.1.1 @ 7", "Newtonsoft.Json · 13.0.3 @ 8", "StyleCop.Analyzers · 1.1.118 · development @ 9"),
            nodes.section("dependencies").map { it.row() },
        )
    }

    @Test
    fun `a Julia project shows Pkg tasks, its scripts and the Manifest graph, else what Project toml declares`() {
        write("Project.toml", """
            name = "Demo"
            uuid = "8a9f2c3e-0000-4000-8000-000000000001"

            [deps]
            JSON = "682c06a0-de6a-54ab-a142-c8b1cf79cde6"
            Example = "7876af07-990d-54b4-ab0e-23690620f79a"

            [compat]
            JSON = "0.21"

            [extras]
            Test = "8dfed614-e22c-5e08-85e1-65c5234f0b40"

            [targets]
            test = ["Test"]
        """)
        // The manifest holds JSON, Parsers, Dates and Test, but not Example.
        write("Manifest.toml", """
            julia_version = "1.10.0"
            manifest_format = "2.0"

            [[deps.JSON]]
            deps = ["Dates", "Parsers"]
            uuid = "682c06a0-de6a-54ab-a142-c8b1cf79cde6"
            version = "0.21.4"

            [[deps.Parsers]]
            uuid = "69de0a69-1ddd-5017-9359-2bf0b02dc9f0"
            version = "2.8.1"

            [[deps.Dates]]
            uuid = "ade2ca70-3891-5945-98fb-dc099432e06a"

            [[deps.Test]]
            uuid = "8dfed614-e22c-5e08-85e1-65c5234f0b40"
        """)
        // bin/serve.jl and main.jl become commands, and repl follows them.
        write("bin/serve.jl", "println(1)")
        write("main.jl", "println(2)")
        val project = PanelProject("julia:", "julia", "Demo", "", "Project.toml")
        val panel = JuliaPanel()
        val nodes = panel.buildNodes(project, ProjectFiles.scan(dir), emptyList())
        // Pkg tasks run julia with --project=. and a -e expression; the second task runs
        // Pkg.test().
        assertEquals(listOf("julia", "--project=.", "-e", "using Pkg; Pkg.test()"), nodes.section("tasks")[1].command())
        assertEquals(listOf("main", "serve", "repl"), nodes.section("commands").map { it.name })
        val resolved = nodes.section("dependencies").single()
        // With a Manifest present, the dependencies section becomes one resolved node whose graph
        // key is the project folder.
        assertEquals(listOf("resolved:.", "Manifest.toml", "."), listOf(resolved.id, resolved.file, resolved.graphKey))

        val files = ProjectFiles.scan(dir)
        val graph = panel.buildGraph(project, files, ".")!!
        // The project comes first, then its direct deps found in the manifest (JSON, Test), then
        // JSON's own deps in their listed order (Dates, Parsers).
        assertEquals(listOf("Demo", "JSON", "Test", "Dates", "Parsers"), graph.components.map { it.name })
        val tree = panel.buildNodesFromGraph(project, files, ".", graph)
        assertEquals(listOf("JSON · 0.21.4 @ 5", "Example · null @ 6", "Test · null @ 12"), tree.map { it.row() })
        // range ?: unresolved ?: scope takes the first value present: JSON's compat 0.21,
        // Example's missing-from-manifest text and Test's scope test.
        assertEquals(listOf("0.21", "Not in Manifest.toml", "test"), tree.map { it.dependency!!.run { range ?: unresolved ?: scope } })

        Files.delete(dir.resolve("Manifest.toml"))
        val declared = panel.buildNodes(project, ProjectFiles.scan(dir), emptyList()).section("dependencies")
        // Without the manifest the rows come from Project.toml: JSON shows its compat and Test its
        // scope.
        assertEquals(listOf("JSON · 0.21 @ 5", "Example · null @ 6", "Test · test @ 12"), declared.map { it.row() })
    }

    @Test
    fun `an R package shows its tasks, Shiny and plumber apps, and its dependencies by field or from renv lock`() {
        write("DESCRIPTION", """
            Package: tidyish
            Version: 0.1.0
            Depends: R (>= 4.1)
            Imports:
                dplyr (>= 1.1.0),
                rlang
            Suggests: testthat (>= 3.0.0)
            RoxygenNote: 7.3.1
        """)
        write("app.R", "shiny::shinyApp(ui, server)")
        write("plumber.R", "#* @get /echo")
        val project = PanelProject("r:", "r", "tidyish", "", "DESCRIPTION")
        val panel = RProjectPanel()
        val nodes = panel.buildNodes(project, ProjectFiles.scan(dir), emptyList())
        assertEquals(listOf("build", "install", "test", "document"), nodes.section("tasks").map { it.name })
        // Both R files become commands, shiny first.
        assertEquals(listOf("shiny" to "app.R", "plumber" to "plumber.R"), nodes.section("commands").map { it.name to it.file })
        val fields = nodes.section("dependencies")
        // Each field row counts its entries, R included, and sits on the line of its first entry,
        // so Imports, whose entries start on the line below the field name, shows 5.
        assertEquals(listOf("Depends · 1 @ 3", "Imports · 2 @ 5", "Suggests · 1 @ 7"), fields.map { it.row() })
        // A constraint keeps its operator; rlang declares none, so null.
        assertEquals(listOf("dplyr · >= 1.1.0 @ 5", "rlang · null @ 6"), fields[1].children.map { it.row() })
        assertEquals("suggests", fields[2].children.single().dependency!!.scope)

        // Once renv.lock exists, restore, snapshot and status follow the four package tasks, and
        // the dependencies collapse to one resolved node.
        write("renv.lock", """
            {
              "R": { "Version": "4.3.2" },
              "Packages": {
                "dplyr": { "Package": "dplyr", "Version": "1.1.4", "Requirements": ["R", "rlang"] },
                "rlang": { "Package": "rlang", "Version": "1.1.3", "Requirements": ["R", "utils"] }
              }
            }
        """)
        val files = ProjectFiles.scan(dir)
        val locked = panel.buildNodes(project, files, emptyList())
        assertEquals(listOf("restore", "snapshot", "status"), locked.section("tasks").drop(4).map { it.name })
        val resolved = locked.section("dependencies").single()
        assertEquals(listOf("resolved:.", "tidyish", "renv.lock", "."), listOf(resolved.id, resolved.name, resolved.file, resolved.graphKey))
        val tree = panel.buildNodesFromGraph(project, files, ".", panel.buildGraph(project, files, ".")!!)
        // Versions come from renv.lock, and lines from DESCRIPTION.
        assertEquals(listOf("dplyr · 1.1.4 @ 5", "rlang · 1.1.3 @ 6"), tree.take(2).map { it.row() })
        assertEquals(listOf(true, "Not in renv.lock"), listOf(tree[1].dependency!!.deduped, tree[2].dependency!!.unresolved))
    }

    @Test
    fun `a rockspec gives luarocks tasks, its programs on the rock's LUA_PATH and its dependencies`() {
        write("mylib-1.0-1.rockspec", """
            package = "mylib"
            version = "1.0-1"
            source = { url = "git+https://example.com/mylib.git" }
            dependencies = {
               "lua >= 5.1", -- any 5.x
               "penlight",
            }
            test_dependencies = { "busted >= 2.0" }
            test = { type = "busted" }
            build = {
               type = "builtin",
               modules = {
                  mylib = "src/mylib/init.lua",
                  ["mylib.util"] = "src/mylib/util.lua",
               },
               install = { bin = { mytool = "bin/mytool.lua" } },
            }
        """)
        val project = PanelProject("luarocks:", "luarocks", "mylib", "", "mylib-1.0-1.rockspec")
        val nodes = RockspecNodes().buildNodes(project, ProjectFiles.scan(dir), emptyList())
        // With a busted test type and no .busted file, the third task runs luarocks test on the
        // rockspec.
        assertEquals(listOf("luarocks", "test", "mylib-1.0-1.rockspec"), nodes.section("tasks")[2].command())
        val tool = nodes.section("commands").single()
        assertEquals(listOf("lua", "bin/mytool.lua"), tool.command())
        // Worked: mylib maps to src/mylib/init.lua, giving src/?/init.lua, and mylib.util maps to
        // src/mylib/util.lua, giving src/?.lua; in Lua the trailing ;; adds the default path.
        assertEquals(mapOf("LUA_PATH" to "src/?.lua;src/?/init.lua;;"), tool.runConfiguration!!.env)
        // busted comes from test_dependencies, so its row adds test.
        assertEquals(listOf("lua · >= 5.1 @ 5", "penlight · null @ 6", "busted · >= 2.0 · test @ 8"), nodes.section("dependencies").map { it.row() })

        // A .busted file makes the test task run busted itself.
        write(".busted", "return {}")
        assertEquals(listOf("busted"), RockspecNodes().buildNodes(project, ProjectFiles.scan(dir), emptyList()).section("tasks")[2].command())
    }

    @Test
    fun `just's JSON dump gives the public recipes with their required parameters and justfile lines`() {
        val justfile = """
            # Build everything
            build:
                cargo build

            alias b := build

            # Cut a release
            release version:
                git tag v{{version}}

            test *args:
                cargo test {{args}}

            _helper:
                echo hidden
        """.trimIndent()
        // The dump has no line numbers, so decode also gets the justfile text to place each
        // recipe.
        val recipes = JustDump.decode(JUST_DUMP, justfile)
        // Private recipes are dropped and interpolations print as {{…}}. release keeps its
        // required version, while test's star args parameter is left out.
        assertEquals(
            listOf(
                JustDump.Recipe("build", emptyList(), "Build everything", listOf("cargo build"), 2),
                JustDump.Recipe("release", listOf("version"), "Cut a release", listOf("git tag v{{…}}"), 8),
                JustDump.Recipe("test", emptyList(), null, listOf("cargo test {{…}}"), 11),
            ),
            recipes,
        )
    }

    private companion object {
        /** What `just --dump --dump-format json` prints for the justfile above. */
        const val JUST_DUMP = """{"aliases":{"b":{"attributes":[],"name":"b","target":"build"}},"assignments":{},"doc":null,"first":"build","groups":[],"modules":{},"recipes":{"_helper":{"attributes":[],"body":[["echo hidden"]],"dependencies":[],"doc":null,"name":"_helper","namepath":"_helper","parameters":[],"priors":0,"private":true,"quiet":false,"shebang":false},"build":{"attributes":[],"body":[["cargo build"]],"dependencies":[],"doc":"Build everything","name":"build","namepath":"build","parameters":[],"priors":0,"private":false,"quiet":false,"shebang":false},"release":{"attributes":[],"body":[["git tag v",[["variable","version"]]]],"dependencies":[],"doc":"Cut a release","name":"release","namepath":"release","parameters":[{"default":null,"export":false,"kind":"singular","name":"version"}],"priors":0,"private":false,"quiet":false,"shebang":false},"test":{"attributes":[],"body":[["cargo test ",[["variable","args"]]]],"dependencies":[],"doc":null,"name":"test","namepath":"test","parameters":[{"default":null,"export":false,"kind":"star","name":"args"}],"priors":0,"private":false,"quiet":false,"shebang":false}},"settings":{"allow_duplicate_recipes":false,"allow_duplicate_variables":false,"dotenv_filename":null,"dotenv_load":false,"dotenv_path":null,"dotenv_required":false,"export":false,"fallback":false,"ignore_comments":false,"positional_arguments":false,"quiet":false,"shell":null,"tempdir":null,"unstable":false,"windows_powershell":false,"windows_shell":null,"working_directory":null},"source":"/work/demo/justfile","unexports":[],"warnings":[]}"""
    }
}
