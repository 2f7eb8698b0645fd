/*
 * Tests the panel and sync providers for CMake, Meson, Ninja, Make, Autotools, xmake and Buck2 on
 * manifests written into a JUnit temp root. write() creates the files and rescans the whole root
 * into ProjectFiles; providers turn those files into BuildPanelNodeResponse trees, and command()
 * compares their run configurations as command lines. The CMake, Meson and Ninja tests also start
 * real processes through BuildClient in run(), then hand the captured log to the sync's
 * buildSyncNodes to read targets. The Buck2 sync is instead fed a fixed json-lines string.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunResponse
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NativePanelsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Answers null for every lookup; the Make test shows its effect as a compile-commands node
     * disabled with "Install Bear".
     */
    private val nothing = PathFinder { _, _ -> null }

    /**
     * Every "%" is written as "$", so test strings can spell ${sourceDir}, $(CC) or $in without
     * Kotlin escaping. The returned scan also includes files from earlier writes in the same test.
     */
    private fun write(vararg entries: Pair<String, String>): ProjectFiles {
        for ((path, text) in entries) {
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text.replace("%", "$"))
        }
        return ProjectFiles.scan(root)
    }

    private fun project(kind: String, manifest: String) = PanelProject("p", kind, "demo", "", manifest)

    /**
     * Searches only three levels deep (top-level nodes, their children and their grandchildren),
     * and throws when no node has the id.
     */
    private fun List<BuildPanelNodeResponse>.node(id: String): BuildPanelNodeResponse =
        flatMap { listOf(it) + it.children.let { c -> c + c.flatMap { g -> g.children } } }.first { it.id == id }

    /**
     * The !! fails the test when a provider gave no run configuration.
     */
    private fun command(request: RunConfigurationRequest?): String = RunConfigHelper.commandLine(request!!)

    /** Runs [request] in the temp project through the run engine; its output and how it ended. */
    private fun run(request: RunConfigurationRequest): Pair<String, RunResponse> = runBlocking {
        // Collects the full log first, then waits on the runs flow for the first emission in which
        // this run has an endedAt, and returns that run.
        BuildClient().use { client ->
            val started = client.startRun(root, request.name, request)
            val log = client.runLog(started.id).toList().joinToString("")
            log to client.runs.first { runs -> runs.any { it.id == started.id && it.endedAt != null } }.first { it.id == started.id }
        }
    }

    @Test
    fun `CMake presets give configure, build and test tasks, and vcpkg_json its dependencies`() {
        // The preset file exercises hidden bases, inherits given as a string and as an array, a
        // typed cacheVariables value, and a build preset that points at the missing configure
        // preset "gone".
        val files = write(
            "CMakeLists.txt" to "project(demo C)\n",
            "CMakePresets.json" to """{"version": 6,
              "configurePresets": [
                {"name": "base", "hidden": true, "generator": "Ninja", "binaryDir": "%{sourceDir}/out/%{presetName}",
                 "toolchainFile": "%env{VCPKG_ROOT}/scripts/buildsystems/vcpkg.cmake"},
                {"name": "debug", "displayName": "Debug", "inherits": "base", "cacheVariables": {"CMAKE_BUILD_TYPE": "Debug"}},
                {"name": "release", "inherits": ["base"], "cacheVariables": {"CMAKE_BUILD_TYPE": {"type": "STRING", "value": "Release"}}}],
              "buildPresets": [{"name": "debug-build", "configurePreset": "debug"}, {"name": "orphan", "configurePreset": "gone"}],
              "testPresets": [{"name": "debug-test", "configurePreset": "debug", "configuration": "Debug"}]}""",
            "conanfile.txt" to "[requires]\nzlib/1.3.1\n\n[tool_requires]\ncmake/3.27.0 # build tool\n",
            "vcpkg.json" to "{\n  \"name\": \"demo\",\n  \"dependencies\": [\n    \"fmt\",\n    { \"name\": \"boost-asio\", \"version>=\": \"1.80\" }\n  ]\n}\n",
        )
        val project = project("cmake", "CMakeLists.txt")
        // The env map supplies VCPKG_ROOT, which the base preset's toolchainFile reads through
        // $env{VCPKG_ROOT}.
        val nodes = CMakePanelProvider(nothing, mapOf("VCPKG_ROOT" to "/opt/vcpkg")).buildNodes(project, files, emptyList())
        assertEquals(listOf("tasks", "dependencies"), nodes.map { it.id })
        assertEquals("conan install . --output-folder=build --build=missing", command(nodes.node("cmake:conan-install").runConfiguration))
        assertEquals(listOf(Triple("zlib", "1.3.1", 2), Triple("cmake", "3.27.0 · tool", 5)),
            nodes.node("dependencies:conan").children.map { Triple(it.name, it.description, it.line) })
        val debug = nodes.node("cmake:configure:debug")
        assertEquals("Debug", debug.name)
        // Ninja comes from base; out/debug is binaryDir with ${sourceDir} and ${presetName}
        // resolved, shown relative to the root.
        assertEquals("Ninja · Debug · out/debug · also restores vcpkg.json's dependencies", debug.description)
        // Before configuring, the command creates the CMake file API query folder and the
        // codemodel-v2 query file in the binary dir.
        assertEquals(
            "cmake -E make_directory out/debug/.cmake/api/v1/query && cmake -E touch out/debug/.cmake/api/v1/query/codemodel-v2 && cmake --preset debug",
            command(debug.runConfiguration),
        )
        // release gets "Release" from the value field of its typed cache variable, and gets the
        // rest from base through the array form of inherits.
        assertEquals("Ninja · Release · out/release · also restores vcpkg.json's dependencies", nodes.node("cmake:configure:release").description)
        // The reason names the configure preset by its displayName, Debug.
        assertEquals("Configure Debug first.", nodes.node("cmake:build:debug-build").disabledReason)
        assertEquals("Name a configure preset for it in the presets file.", nodes.node("cmake:build:orphan").disabledReason)
        assertEquals("ctest --preset debug-test", command(nodes.node("cmake:test:debug-test").runConfiguration))
        val vcpkg = nodes.node("dependencies:vcpkg")
        assertEquals(listOf("fmt" to 4, "boost-asio" to 5), vcpkg.children.map { it.name to it.line })
        assertEquals("≥ 1.80", vcpkg.children[1].description)
        assertTrue(vcpkg.disabledReason!!.startsWith("Set VCPKG_ROOT"))
        // The cache path is derived from the debug preset's binaryDir, although no configure has
        // run yet.
        assertTrue("out/debug/CMakeCache.txt" in CMakePanelProvider(nothing, emptyMap()).getManifestFiles(project, files))
    }

    @Test
    fun `the CMake sync configures the project through the run engine and reads its targets from the file API`() {
        write(
            "CMakeLists.txt" to "cmake_minimum_required(VERSION 3.16)\nproject(demo C)\nadd_library(util STATIC util.c)\nadd_executable(app main.c)\ntarget_link_libraries(app util)\n",
            "util.c" to "int util(void) { return 0; }\n",
            "main.c" to "int util(void);\nint main(void) { return util(); }\n",
        )
        val project = project("cmake", "CMakeLists.txt")
        // The real EnvPathLocator finds cmake on PATH; the env map is empty.
        val sync = CMakeProjectProvider(CMakePanelProvider(EnvPathLocator(), emptyMap()), EnvPathLocator(), emptyMap())
        val (log, configured) = run(sync.createRunConfiguration(project, ProjectFiles.scan(root)))
        assertEquals("exited", configured.state, log)
        // The build folder is read from the disk even when the project's listing leaves it out.
        val files = ProjectFiles(root, ProjectFiles.scan(root).paths.filterNot { it.startsWith("build/") })
        val targets = sync.buildSyncNodes(project, files, log).single()
        assertEquals("targets" to "sync", targets.id to targets.group)
        // Target names carry their configuration, here Debug.
        val app = targets.children.single { it.name == "app (Debug)" }
        assertEquals(listOf("cmake:Debug:app", "sync", "CMakeLists.txt", "4"), listOf(app.id, app.group, app.file, app.line.toString()))
        assertEquals("static library · Debug", targets.children.single { it.name == "util (Debug)" }.description)
        // Both the target's build configuration and its "run" action finish in the "exited" state.
        assertEquals("exited", run(app.runConfiguration!!).second.state)
        assertEquals("exited", run(app.actions.getValue("run")).second.state)
        // With the project configured, the build node has no disabled reason, even with the null
        // PathFinder and the filtered listing.
        assertNull(CMakePanelProvider(nothing, emptyMap()).buildNodes(project, files, emptyList()).node("cmake:build").disabledReason)

        // With a multi-config preset, the sync configures the preset's tree and lists each configuration's targets.
        val withPresets = write("CMakePresets.json" to """{"version": 3, "configurePresets": [{"name": "dev", "displayName": "Dev",
            "generator": "Ninja Multi-Config", "binaryDir": "%{sourceDir}/out/dev"}]}""")
        // The configure is run again, this time with the preset file added next to the earlier
        // files.
        val (presetLog, presetRun) = run(sync.createRunConfiguration(project, withPresets))
        assertEquals("exited", presetRun.state, presetLog)
        val tree = sync.buildSyncNodes(project, ProjectFiles.scan(root), presetLog).single().children.single()
        // The tree node carries the preset's displayName, and its description marks it active.
        assertEquals(listOf("tree:out/dev", "Dev", "out/dev · active"), listOf(tree.id, tree.name, tree.description))
        // A multi-config tree lists targets per configuration; the Release copy of app is picked
        // here.
        val release = tree.children.single { it.name == "app (Release)" }
        assertEquals("cmake --build out/dev --target app --config Release", command(release.runConfiguration))
        assertEquals("exited", run(release.runConfiguration!!).second.state)
    }

    @Test
    fun `the Meson sync sets up builddir through the run engine and the panel shows its targets and tests`() {
        write(
            "meson.build" to "project('demo', 'c')\nsubdir('src')\n",
            "src/meson.build" to "exe = executable('app', 'main.c')\ntest('smoke', exe, suite: 'unit')\n",
            "src/main.c" to "int main(void) { return 0; }\n",
        )
        val project = project("meson", "meson.build")
        val sync = MesonRunProvider(MesonPanelProvider(), EnvPathLocator())
        val setup = sync.createRunConfiguration(project, ProjectFiles.scan(root))
        // The setup configuration's name ends with "Set up Meson".
        assertTrue(setup.name.endsWith("Set up Meson"))
        val (log, ended) = run(setup)
        assertEquals("exited", ended.state, log)
        // builddir is filtered from the listing, so the targets and tests must come from the build
        // folder on disk.
        val files = ProjectFiles(root, ProjectFiles.scan(root).paths.filterNot { it.startsWith("builddir/") })
        val nodes = MesonPanelProvider().buildNodes(project, files, emptyList())
        assertEquals("meson setup --reconfigure builddir", command(nodes.node("meson:setup").runConfiguration))
        // The targets group id carries the build dir; its single entry is the executable declared
        // in src/meson.build.
        val app = nodes.node("meson:targets:builddir").children.single()
        assertEquals(listOf("app", "executable", "src/meson.build"), listOf(app.name, app.description, app.file))
        // The target is addressed by its source folder, name and type: src/app:executable.
        assertEquals("meson compile -C builddir src/app:executable", command(app.runConfiguration))
        assertEquals("./builddir/src/app", command(app.actions["run"]))
        // The test's description joins the project name and the suite.
        assertEquals("demo:unit", nodes.node("meson:tests:builddir").children.single().description)
        val synced = sync.buildSyncNodes(project, files, log)
        assertEquals(listOf("targets", "tests"), synced.map { it.id })
        // The sync nodes and all their children belong to the "sync" group.
        assertTrue(synced.all { it.group == "sync" && it.children.all { c -> c.group == "sync" } })
        assertEquals("exited", run(app.runConfiguration!!).second.state)
    }

    @Test
    fun `the Ninja sync lists the targets of a real ninja -t targets run`() {
        // Written through write(), so %in and %out become Ninja's $in and $out. hello links
        // main.o, and all is a phony alias for it.
        write(
            "build.ninja" to "rule cc\n  command = cc -c %in -o %out\nrule link\n  command = cc %in -o %out\n" +
                "build main.o: cc main.c\nbuild hello: link main.o\nbuild all: phony hello\ndefault hello\n",
            "main.c" to "int main(void) { return 0; }\n",
        )
        val project = project("ninja", "build.ninja")
        val files = ProjectFiles.scan(root)
        // Before any sync, the panel offers only these three tasks.
        assertEquals(listOf("ninja:build", "ninja:compile-commands", "ninja:clean"),
            NinjaPanelProvider(EnvPathLocator()).buildNodes(project, files, emptyList()).single().children.map { it.id })
        val sync = NinjaRunProvider(NinjaPanelProvider(EnvPathLocator()), EnvPathLocator())
        val (output, ended) = run(sync.createRunConfiguration(project, files))
        assertEquals("exited", ended.state, output)
        val nodes = sync.buildSyncNodes(project, files, output)
        assertTrue(nodes.all { it.group == "sync" })
        assertTrue("ninja:task:all" in nodes.node("tasks").children.map { it.id })
        // hello is the only target listed; its description is the rule that builds it, link.
        val hello = nodes.node("targets").children.single()
        assertEquals("hello" to "link", hello.name to hello.description)
        // A linked output is runnable before it is built; every target can capture its compile commands.
        assertEquals(setOf("run", "compile-commands"), hello.actions.keys)
        // An error log from ninja yields no nodes at all.
        assertEquals(emptyList<BuildPanelNodeResponse>(), sync.buildSyncNodes(project, files, "ninja: error: loading 'build.ninja': No such file"))
        val (_, captured) = run(hello.actions.getValue("compile-commands"))
        assertEquals("exited", captured.state)
        // Running the captured commands writes compile_commands.json in the root, and it covers
        // main.c.
        assertTrue(Files.readString(root.resolve("compile_commands.json")).contains("main.c"))
    }

    @Test
    fun `Make, Autotools and xmake panels list the targets their manifests declare`() {
        // The Makefile describes all with a "##" line above it and test with an inline "##"
        // comment. The Autotools manifests continue bin_PROGRAMS over two lines and reach srv
        // through SUBDIRS. x/xmake.lua pulls in lib through includes.
        val files = write(
            "Makefile" to "CC = gcc\n.PHONY: all test\n## build everything\nall: app\n\t%(CC) -o app main.c\n\ntest: all ## run the tests\n\t./app --test\n%.o: %.c\n\t%(CC) -c %<\n",
            "tool/configure.ac" to "AC_INIT([tool], [1.0])\n",
            "tool/Makefile.am" to "SUBDIRS = src\nbin_PROGRAMS = hello \\\n  greet\ncheck_PROGRAMS = unit\n",
            "tool/src/Makefile.am" to "bin_PROGRAMS = srv\n",
            "x/xmake.lua" to "set_project(\"demo\")\nincludes(\"lib\")\ntarget(\"app\")\n    set_kind(\"binary\")\n    add_files(\"src/*.c\")\n",
            "x/lib/xmake.lua" to "target(\"util\")\n    set_kind(\"static\")\n",
        )
        val make = MakeNodes(nothing).buildNodes(project("make", "Makefile"), files, emptyList())
        val targets = make.node("make").children
        assertEquals(listOf("all" to "build everything", "test" to "run the tests"), targets.map { it.name to it.description })
        assertEquals(listOf(4, 7), targets.map { it.line })
        assertEquals("make all", command(targets[0].runConfiguration))
        assertTrue(make.node("make:compile-commands").disabledReason!!.startsWith("Install Bear"))

        // The fourth argument "tool" is where the generated commands run: the run action below has
        // cwd "tool".
        val autotools = AutotoolsBuildProvider(nothing).buildNodes(PanelProject("a", "autotools", "tool", "tool", "tool/configure.ac"), files, emptyList())
        assertEquals("autoreconf -fi", command(autotools.node("autotools:bootstrap").runConfiguration))
        // configure stays disabled until bootstrapping, yet it still carries its command.
        assertTrue(autotools.node("autotools:configure").disabledReason!!.startsWith("Bootstrap the project first"))
        // configure runs out of tree, in a build folder.
        assertEquals("mkdir -p build && cd build && ../configure", command(autotools.node("autotools:configure").runConfiguration))
        val programs = autotools.node("targets").children
        // hello and greet come from the continued bin_PROGRAMS line, unit from check_PROGRAMS, and
        // srv from the src subdirectory.
        assertEquals(listOf("hello", "greet", "unit", "srv"), programs.map { it.name })
        assertEquals("test program · make check", programs[2].description)
        // srv is built in its matching folder under build.
        assertEquals("make -C build/src srv", command(programs[3].runConfiguration))
        assertEquals("./build/src/srv" to "tool", command(programs[3].actions["run"]) to programs[3].actions.getValue("run").cwd)

        val xmake = PanelProject("x", "xmake", "demo", "x", "x/xmake.lua")
        val xnodes = XmakePanelProvider(nothing).buildNodes(xmake, files, emptyList()).node("targets").children
        assertEquals(listOf(Triple("app", "x/xmake.lua", 3), Triple("util", "x/lib/xmake.lua", 1)), xnodes.map { Triple(it.name, it.file, it.line) })
        assertEquals("xmake run app", command(xnodes[0].actions["run"]))
        // util is a static library and gets no actions.
        assertEquals(emptyMap<String, RunConfigurationRequest>(), xnodes[1].actions)
        assertEquals(listOf("x/xmake.lua", "x/lib/xmake.lua"), XmakePanelProvider(nothing).getManifestFiles(xmake, files))
    }

    @Test
    fun `Buck2 panel reads BUCK files and the sync parses buck2 targets json-lines`() {
        val files = write(
            ".buckconfig" to "[cells]\n  root = .\n  prelude = prelude\n[cell_aliases]\n  config = prelude\n",
            "app/BUCK" to "load(\"@prelude//:rules.bzl\", \"cxx_binary\")\n\ncxx_binary(\n    name = \"main\",\n    srcs = [\"main.cpp\"],\n)\n\ncxx_test(\n    name = \"main_test\",\n)\n",
        )
        val project = project("buck2", ".buckconfig")
        val panel = Buck2PanelProvider(nothing)
        val nodes = panel.buildNodes(project, files, emptyList())
        assertEquals("buck2 build //...", command(nodes.node("task:build").runConfiguration))
        // The label uses the cell name root from .buckconfig, then the package path app.
        val main = nodes.node("target:root//app:main")
        assertEquals(listOf("app/BUCK", "3", "cxx_binary"), listOf(main.file, main.line.toString(), main.description))
        assertEquals("buck2 run root//app:main", command(main.actions["run"]))
        assertEquals("buck2 test root//app:main_test", command(nodes.node("test:root//app:main_test").runConfiguration))

        val sync = Buck2SyncProvider(panel)
        assertEquals("buck2 targets //... --json-lines", command(sync.createRunConfiguration(project, files)))
        // Each line is one target with its rule type, package, name and dependencies; the
        // genrule's package root//gen has no BUCK file written.
        val output = """
            {"buck.type":"prelude//rules.bzl:cxx_binary","buck.package":"root//app","name":"main","buck.deps":[]}
            {"buck.type":"prelude//rules.bzl:cxx_test","buck.package":"root//app","name":"main_test","buck.deps":["root//app:main"]}
            {"buck.type":"prelude//rules.bzl:genrule","buck.package":"root//gen","name":"data"}
        """.trimIndent()
        val synced = sync.buildSyncNodes(project, files, output)
        assertEquals(listOf("targets", "tests"), synced.map { it.id })
        assertTrue(synced.all { it.group == "sync" })
        assertEquals(8, synced.node("target:root//app:main_test").line)
        // No BUCK file exists for root//gen, so the node has no file.
        assertNull(synced.node("target:root//gen:data").file)
        // The inputs include the prelude cell's .buckconfig even though this test never wrote that
        // file.
        assertEquals(listOf(".buckconfig", "prelude/.buckconfig", "app/BUCK"), sync.getSyncInputFiles(project, files))
    }
}
