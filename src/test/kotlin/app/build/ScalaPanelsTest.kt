/*
 * Tests the Mill and sbt panel providers, each of which reads a build file and returns two node
 * trees, one of runnable tasks and one of dependencies. Each test writes the build file into a
 * JUnit temp folder, scans the folder into ProjectFiles, and looks nodes up by id with a
 * depth-first search. The tool finder answers null for every name, which lets the Mill test check
 * the message a task carries when its tool is missing.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ScalaPanelsTest {
    @TempDir lateinit var dir: Path

    /**
     * Finds no tool for any name, standing for a machine with neither Mill nor sbt installed.
     */
    private val noTools = PathFinder { _, _ -> null }

    private fun files(name: String, text: String): ProjectFiles {
        // trimIndent drops the Kotlin indentation and the leading blank line, so the line numbers
        // the providers report count from the first line of the build text.
        Files.writeString(dir.resolve(name), text.trimIndent())
        return ProjectFiles.scan(dir)
    }

    /**
     * Depth-first search through this node and its children, returning the first node with the id,
     * or null when none has it.
     */
    private fun BuildPanelNodeResponse.find(id: String): BuildPanelNodeResponse? =
        if (this.id == id) this else children.firstNotNullOfOrNull { it.find(id) }

    @Test
    fun `mill modules give task groups and dependencies`() {
        val files = files("build.mill", """
            package build
            import mill._, scalalib._

            object core extends ScalaModule {
              def scalaVersion = "3.3.1"
              def ivyDeps = Agg(
                ivy"com.lihaoyi::os-lib:0.9.1"
              )
            }

            object app extends ScalaModule {
              def moduleDeps = Seq(core)
              object test extends ScalaTests with TestModule.Utest {
                def ivyDeps = Agg(ivy"com.lihaoyi::utest:0.8.1")
              }
            }
        """)
        val project = PanelProject("mill:", "mill", "shop", "", "build.mill")
        val (tasks, dependencies) = MillPanelProvider(noTools).buildNodes(project, files, emptyList())
        // Three whole-build tasks come first, then one group per module in file order, the nested
        // test object appearing as app.test.
        assertEquals(listOf("__.compile", "__.test", "clean", "core", "app", "app.test"), tasks.children.map { it.name })
        assertEquals(listOf("core.compile", "core.run", "core.assembly"), tasks.find("group:mill:core")!!.children.map { it.name })
        val test = tasks.find("group:mill:app.test")!!
        // The test module's single task launches mill with the module path as its only argument.
        assertEquals(listOf("mill", "app.test"), test.children.single().runConfiguration!!.launch.let { listOf(it.executable) + it.args })
        // With no Mill found, the task is still listed but disabled, and the reason includes an
        // install command.
        assertEquals("Needs Mill, which is not on this machine (brew install mill).", test.children.single().disabledReason)
        assertEquals(listOf("core", "app", "app.test"), dependencies.children.map { it.name })
        val osLib = dependencies.children[0].children.single()
        assertEquals(Triple("com.lihaoyi::os-lib", "0.9.1", 6), Triple(osLib.name, osLib.dependency?.version, osLib.line))
        // app's only dependency is the core module, marked with kind project rather than being a
        // library.
        assertEquals("project", dependencies.children[1].children.single().dependency?.kind)
    }

    @Test
    fun `sbt projects give per-project tasks and dependencies, a single project gives them at top level`() {
        val project = PanelProject("sbt:", "sbt", "shop", "", "build.sbt")
        val multi = files("build.sbt", """
            ThisBuild / scalaVersion := "3.3.1"
            name := "shop"

            lazy val core = (project in file("core"))
              .settings(
                libraryDependencies += "org.typelevel" %% "cats-core" % "2.10.0",
                libraryDependencies += "org.scalameta" %% "munit" % "0.7.29" % Test
              )

            lazy val app = project.in(file("app"))
              .dependsOn(core)
        """)
        val (tasks, dependencies) = SbtNodeProvider(noTools).buildNodes(project, multi, emptyList())
        val core = tasks.find("group:sbt:core")!!
        assertEquals("core" to 4, core.description to core.line)
        // Per-project tasks run as one project/task argument to sbt; index 1 of the group is its
        // test task.
        assertEquals(listOf("sbt", "core/test"), core.children[1].runConfiguration!!.launch.let { listOf(it.executable) + it.args })
        val libraries = dependencies.find("group:dependencies:core")!!.children
        // Each %% dependency is named organisation::artifact and keeps the line it is declared on,
        // 6 for cats-core and 7 for munit.
        assertEquals(listOf("org.typelevel::cats-core" to 6, "org.scalameta::munit" to 7), libraries.map { it.name to it.line })
        // The trailing % Test becomes the dependency's scope.
        assertEquals("Test", libraries[1].dependency?.scope)
        // app's dependsOn(core) shows as a dependency named core.
        assertEquals(listOf("core"), dependencies.find("group:dependencies:app")!!.children.map { it.name })

        // Writing build.sbt again replaces the multi-project file, so the same folder now holds a
        // build with no project definitions.
        val single = files("build.sbt", "name := \"tool\"\nlibraryDependencies += \"com.lihaoyi\" %% \"fansi\" % \"0.4.0\"\n")
        val (singleTasks, singleDependencies) = SbtNodeProvider(noTools).buildNodes(project, single, emptyList())
        // Without sub-projects the standard sbt tasks sit at the top level instead of inside
        // per-project groups.
        assertEquals(listOf("compile", "test", "clean", "reload", "update", "run", "package", "console"), singleTasks.children.map { it.name })
        assertEquals(listOf("com.lihaoyi::fansi"), singleDependencies.children.map { it.name })
    }
}
