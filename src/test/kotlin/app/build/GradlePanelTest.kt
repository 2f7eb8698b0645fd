/*
 * Tests the Gradle panel in two ways. GradlePanelBuilder reads tasks, modules and dependencies
 * straight from the build scripts and the version catalog. GradleTasksSync builds a gradle run
 * carrying an init script, then parses the printed task list and the dependency-graph lines.
 * build() writes a two-module project, app and lib, with a catalog and returns its scan. The sync
 * test parses canned output from TASKS_OUTPUT instead of running gradle.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.GradleTasksSync
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GradlePanelTest {
    @TempDir lateinit var dir: Path

    /**
     * No trailing newline is added here; assertion line numbers count from the first line of the
     * trimmed text.
     */
    private fun write(path: String, text: String) {
        dir.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent()) }
    }

    private fun build(): ProjectFiles {
        write("settings.gradle.kts", """
            rootProject.name = "shop"
            include(":app", ":lib")
        """)
        // In Gradle catalogs, dashes in aliases become dots in accessors, so guava-core is
        // libs.guava.core and kotlin-jvm is libs.plugins.kotlin.jvm.
        write("gradle/libs.versions.toml", """
            [versions]
            guava = "33.0.0-jre"
            [libraries]
            guava-core = { module = "com.google.guava:guava", version.ref = "guava" }
            [plugins]
            kotlin-jvm = { id = "org.jetbrains.kotlin.jvm", version = "2.0.0" }
        """)
        write("build.gradle.kts", "plugins {\n    base\n}\n")
        write("app/build.gradle.kts", """
            plugins {
                alias(libs.plugins.kotlin.jvm)
                application
            }
            dependencies {
                implementation(project(":lib"))
                implementation(libs.guava.core)
                testImplementation("org.junit.jupiter:junit-jupiter:5.10.2")
            }
            tasks.register("hello") {
                group = "custom"
                description = "Says hi"
            }
        """)
        // A Groovy script applying only java-library, so lib gets jar but no run task.
        write("lib/build.gradle", "plugins {\n    id 'java-library'\n}\n")
        return ProjectFiles.scan(dir)
    }

    private val project = PanelProject("gradle:", "gradle", "shop", "", "settings.gradle.kts")

    private fun BuildPanelNodeResponse.find(id: String): BuildPanelNodeResponse? =
        if (this.id == id) this else children.firstNotNullOfOrNull { it.find(id) }

    @Test
    fun `reads tasks, modules and catalog-resolved dependencies from the build scripts`() {
        val nodes = GradlePanelBuilder().buildNodes(project, build(), emptyList())
        assertEquals(listOf("tasks", "modules", "dependencies"), nodes.map { it.id })
        val (tasks, modules, dependencies) = nodes
        // Task ids are task: followed by the task path, so app's hello is task::app:hello.
        val hello = tasks.find("task::app:hello")!!
        assertEquals("Says hi" to 10, hello.description to hello.line)
        assertEquals(listOf("gradle", ":app:hello", "--no-daemon"), listOf(hello.runConfiguration!!.launch.executable) + hello.runConfiguration!!.launch.args)
        // The application and Kotlin plugins (the latter through its catalog alias) bring their tasks.
        assertTrue(tasks.find("task::app:run") != null && tasks.find("task::app:compileKotlin") != null)
        // run comes only with the application plugin, which lib lacks; jar comes with
        // java-library.
        assertTrue(tasks.find("task::lib:run") == null && tasks.find("task::lib:jar") != null)
        // app's description names its application plugin; lib has none and shows null.
        assertEquals(listOf("app" to "application", "lib" to null), modules.children.map { it.name to it.description })
        val implementation = dependencies.find("dependencies/:app/implementation")!!
        // The project dependency has no version; guava's comes from the catalog's guava entry.
        assertEquals(listOf(":lib" to null, "com.google.guava:guava" to "33.0.0-jre"), implementation.children.map { it.name to it.description })
        assertEquals("project", implementation.children[0].dependency?.kind)
        // Configurations are grouped under the module, in the order the script uses them.
        assertEquals(listOf("implementation", "testImplementation"), dependencies.find("dependencies/:app")!!.children.map { it.name })
    }

    @Test
    fun `a sync reads the task list and the dependency graphs that gradle printed`() {
        val files = build()
        // The generated init script is written under scriptsDir.
        val sync = GradleTasksSync(scriptsDir = dir.resolve("tmp"))
        val run = sync.createRunConfiguration(project, files)!!
        // The init script's path is the argument right after --init-script, and its text must
        // define appDependencyTree, the task that prints the graphs.
        val script = run.launch.args[run.launch.args.indexOf("--init-script") + 1]
        assertTrue(Files.readString(Path.of(script)).contains("appDependencyTree"))
        // Sync inputs are the settings file, every build script and the catalog, sorted by path.
        assertEquals(listOf("settings.gradle.kts", "build.gradle.kts", "app/build.gradle.kts", "lib/build.gradle", "gradle/libs.versions.toml").sorted(), sync.getSyncInputFiles(project, files))

        // The canned output parses into panel nodes and a map of graphs keyed by
        // project|configuration.
        val (nodes, graphs) = sync.getSyncResult(project, files, TASKS_OUTPUT)
        val tasks = nodes.first { it.id == "tasks" }
        assertEquals("sync", tasks.group)
        val hello = tasks.find("task::app:hello")!!
        assertEquals("app/build.gradle.kts" to 10, hello.file to hello.line)
        // The init script's own helper task is kept out of the panel.
        assertTrue(tasks.find("task::app:appDependencyTree") == null)
        // Root tasks come first under build; lib gets a row although the output lists none of its
        // tasks.
        assertEquals(listOf("build", "app", "lib"), tasks.children.map { it.name })
        // app's groups follow the section titles in output order, lowercased and without "tasks".
        assertEquals(listOf("build", "custom", "other"), tasks.children[1].children.map { it.name })

        // The output holds a single @app-dependencies line, so the map has one key.
        assertEquals(setOf(":app|compileClasspath"), graphs.keys)
        val configuration = nodes.first { it.id == "dependencies" }.find("classpath::app|compileClasspath")!!
        // Worked: the components are app and lib (projects) plus guava and failureaccess
        // (modules), which makes 2 libraries; guava was requested at 33.0.0-jre but resolved to
        // 33.1.0-jre, which makes 1 moved.
        assertEquals(":app|compileClasspath" to "2 libraries · 1 moved", configuration.graphKey to configuration.description)

        val tree = sync.buildGraphNodes(project, files, ":app|compileClasspath", graphs.getValue(":app|compileClasspath"))
        // Each dep's to indexes components: app's deps point at 1 (:lib) and 2 (guava), and
        // guava's at 3 (failureaccess).
        assertEquals(listOf(":lib", "com.google.guava:guava"), tree.map { it.name })
        // The lines come from app's script, where these two dependencies are declared.
        assertEquals(listOf(6, 7), tree.map { it.line })
        // requested keeps the version from the script, not the resolved 33.1.0-jre.
        assertEquals("33.0.0-jre", tree[1].dependency?.requested)
        assertEquals("com.google.guava:failureaccess", tree[1].children.single().name)
    }

    private companion object {
        val TASKS_OUTPUT = """
            > Task :tasks

            ------------------------------------------------------------
            Tasks runnable from root project 'shop'
            ------------------------------------------------------------

            Build tasks
            -----------
            assemble - Assembles the outputs of this project.
            app:assemble - Assembles the outputs of this project.
            app:build - Assembles and tests this project.

            Custom tasks
            ------------
            app:hello - Says hi

            Other tasks
            -----------
            app:appDependencyTree - Prints the resolved dependency graphs of this project for the build panel.
            app:compileJava - Compiles main Java source.

            > Task :app:appDependencyTree
            @app-dependencies {"project":":app","configuration":"compileClasspath","components":[{"project":":app","deps":[{"requested":"project :lib","to":1},{"requested":"com.google.guava:guava:33.0.0-jre","to":2}]},{"project":":lib","deps":[]},{"module":"com.google.guava:guava","version":"33.1.0-jre","deps":[{"requested":"com.google.guava:failureaccess:1.0.2","to":3}]},{"module":"com.google.guava:failureaccess","version":"1.0.2","deps":[]}]}

            BUILD SUCCESSFUL in 2s
            2 actionable tasks: 2 executed
        """.trimIndent()
    }
}
