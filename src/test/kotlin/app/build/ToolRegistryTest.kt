/*
 * Writes one folder holding manifests for many build systems and scans it into ProjectFiles. The
 * module's tool registry turns that scan into units, and the test pins each unit's check launch or
 * setup invocation. It gets these by looking up the tool named on the unit. The CompilerModule
 * keeps its data in a .data folder under the same temporary root, and use closes it at the end.
 */
package app.build

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The module's registry on a folder of several projects: their units, checks and setup steps. */
class ToolRegistryTest {
    /**
     * Creates each file's parent folders before writing, so paths any number of levels deep work
     * in one call.
     */
    private fun write(root: Path, files: Map<String, String>) = files.forEach { (path, text) ->
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
    }

    @Test
    fun `a folder's units, one per project, with their checks`(@TempDir root: Path) {
        // Besides one project per folder, the fixture holds files that get no unit: a Cargo
        // workspace member, a nested CMakeLists and a Makefile beside a CMakeLists. It also holds
        // a tsconfig under node_modules, a pom under the root pom and a csproj listed by the
        // solution, and the expected list below has none of them.
        write(root, mapOf(
            "pom.xml" to "<project/>",
            "core/pom.xml" to "<project/>",
            "rust/Cargo.toml" to "[workspace]\nmembers = [\"app\"]\n[package]\nname = \"tools\"\n",
            "rust/app/Cargo.toml" to "[package]\nname = \"app\"\n",
            "native/Makefile" to "all:\n\tcc -o hello hello.c\n",
            "native/lib/build.ninja" to "rule cc\n  command = cc\nbuild a.o: cc a.c\n",
            "gen/CMakeLists.txt" to "cmake_minimum_required(VERSION 3.20)\nproject(gen C)\n",
            "gen/sub/CMakeLists.txt" to "project(inner)\n",
            "gen/Makefile" to "all:\n\tcmake --build build\n",
            "bz/MODULE.bazel" to "module(name = \"bz\")\n",
            "svc/go.mod" to "module example.com/corp/svc\n\ngo 1.22\n",
            "web/tsconfig.json" to "{}",
            "web/package.json" to "{\"name\": \"@acme/web\", \"devDependencies\": {\"typescript\": \"5.4.0\"}}",
            "web/node_modules/x/tsconfig.json" to "{}",
            "py/pyproject.toml" to "[project]\nname = \"pytool\"\n",
            "php/composer.json" to "{\"name\": \"acme/site\", \"require\": {\"monolog/monolog\": \"^3\"}}",
            "php/phpstan.neon" to "parameters:\n",
            "dn/App.slnx" to "<Solution>\n  <Project Path=\"App.csproj\" />\n</Solution>\n",
            "dn/App.csproj" to "<Project Sdk=\"Microsoft.NET.Sdk\" />\n",
        ))
        CompilerModule(root.resolve(".data")).use { module ->
            val files = ProjectFiles.scan(root)
            val units = module.tools.collectUnits(files)
            // Each id is the tool, a colon and the unit's folder relative to the root, with . for
            // the root itself. Names come from the manifest where it gives one (tools, @acme/web,
            // acme/site). The root Maven unit instead carries the temporary folder's own name.
            assertEquals(
                listOf(
                    "maven:. ${root.fileName}", "bazel:bz bz", "dotnet:dn App", "cmake:gen gen", "make:native native", "composer:php acme/site", "python:py pytool",
                    "cargo:rust tools", "go:svc svc", "typescript:web @acme/web", "ninja:native/lib lib",
                ),
                units.map { "${it.id} ${it.name}" },
            )
            // Answers null to every lookup, so the commands below are those the tools give when
            // the finder finds nothing.
            val finder = PathFinder { _, _ -> null }
            fun check(id: String) = units.single { it.id == id }.let { module.tools.findTool(it.tool)!!.createLaunch(it, files, finder) }
            assertEquals(listOf("mvn", "-B", "test-compile"), check("maven:.").launch.let { listOf(it.executable) + it.args })
            assertEquals(listOf("cargo", "check", "--workspace", "--all-targets", "--message-format=short"), check("cargo:rust").launch.let { listOf(it.executable) + it.args })
            assertEquals(listOf("bazel", "build", "--keep_going", "//..."), check("bazel:bz").launch.let { listOf(it.executable) + it.args })
            assertEquals("exec make -w 2>&1", check("make:native").launch.command)
            assertEquals("go build ./... && go vet ./...", check("go:svc").launch.command)
            // The solution builds the project it lists, so the project is no unit of its own.
            assertEquals(listOf("build", "App.slnx"), check("dotnet:dn").launch.args.take(2))
            // Only the end of the cmake command is pinned: configure into build with compile
            // commands exported and a Debug type, then build. Whatever runs before that is left
            // unchecked.
            val cmake = check("cmake:gen").launch.command!!
            assertTrue(cmake.endsWith("&& cmake -S . -B build -DCMAKE_EXPORT_COMPILE_COMMANDS=ON -DCMAKE_BUILD_TYPE=Debug && cmake --build build"), cmake)
            val web = units.single { it.tool == "typescript" }
            val install = module.tools.findTool("typescript")!!.createInvocation(web, files, finder)!!
            assertEquals(listOf("npm install", "web"), listOf(install.command, install.cwd))
            val php = units.single { it.tool == "composer" }
            assertEquals("composer install", module.tools.findTool("composer")!!.createInvocation(php, files, finder)!!.command)
            Files.createDirectories(root.resolve("php/vendor"))
            // files is not rescanned, so the null follows from the php/vendor folder now existing
            // on disk, not from any change in the scanned list.
            assertNull(module.tools.findTool("composer")!!.createInvocation(php, files, finder))
        }
    }
}
