/*
 * Tests the Maven build panel and the dependency sync against a three-pom reactor: a parent "shop"
 * that lists the modules core and app. build() writes the poms into the JUnit temp directory and
 * scans the folder into ProjectFiles, which each test passes to MavenPanel or MavenDependencySync
 * together with the shared PanelProject. The first test reads panel nodes straight from the poms.
 * The second feeds the canned dependency:tree log in TREE_OUTPUT to the sync. The third starts the
 * sync's own run configuration through a live BuildClient and parses whatever log that real run
 * produces.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.MavenDependencySync
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MavenPanelTest {
    @TempDir lateinit var dir: Path

    /**
     * Shared by every test; its last argument names the root pom that build() writes.
     */
    private val project = PanelProject("maven:", "maven", "shop", "", "pom.xml")

    private fun build(): ProjectFiles {
        // trimIndent strips the raw strings' common indentation and their first and last blank
        // lines, so each file's first line is its project tag; the pom line numbers asserted below
        // depend on this.
        fun write(path: String, text: String) =
            dir.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent()) }
        // `${'$'}` keeps a literal Maven placeholder in the file. The parent manages junit-jupiter
        // at ${junit.version}, which is 5.10.2, and declares surefire without a groupId.
        write("pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>com.example</groupId>
              <artifactId>shop</artifactId>
              <version>1.0</version>
              <packaging>pom</packaging>
              <properties><junit.version>5.10.2</junit.version></properties>
              <modules>
                <module>core</module>
                <module>app</module>
              </modules>
              <dependencyManagement><dependencies>
                <dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><version>${'$'}{junit.version}</version></dependency>
              </dependencies></dependencyManagement>
              <build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId></plugin></plugins></build>
            </project>
        """)
        write("core/pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <parent><groupId>com.example</groupId><artifactId>shop</artifactId><version>1.0</version></parent>
              <artifactId>core</artifactId>
            </project>
        """)
        // app takes core at ${project.version}, which resolves to the parent's 1.0, and takes
        // junit-jupiter with no version, so its version comes from the parent's
        // dependencyManagement.
        write("app/pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <parent><groupId>com.example</groupId><artifactId>shop</artifactId><version>1.0</version></parent>
              <artifactId>app</artifactId>
              <dependencies>
                <dependency><groupId>com.example</groupId><artifactId>core</artifactId><version>${'$'}{project.version}</version></dependency>
                <dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><scope>test</scope></dependency>
              </dependencies>
            </project>
        """)
        return ProjectFiles.scan(dir)
    }

    /**
     * Depth-first search through children that returns the first node with a matching id, or null
     * when no node matches.
     */
    private fun BuildPanelNodeResponse.find(id: String): BuildPanelNodeResponse? =
        if (this.id == id) this else children.firstNotNullOfOrNull { it.find(id) }

    @Test
    fun `reads lifecycle, modules, plugins and module dependencies with their versions from the poms`() {
        val nodes = MavenPanel().buildNodes(project, build(), emptyList())
        assertEquals(listOf("lifecycle", "modules", "plugins", "dependencies"), nodes.map { it.id })
        val (lifecycle, modules, plugins, dependencies) = nodes
        // The lifecycle group has nine phase nodes, and the first one runs as the executable mvn
        // with the single argument clean.
        assertEquals(9, lifecycle.children.size)
        assertEquals(listOf("mvn", "clean"), lifecycle.children[0].runConfiguration!!.launch.let { listOf(it.executable) + it.args })
        assertEquals(listOf("core" to 9, "app" to 10), modules.children.map { it.name to it.line })
        // surefire was declared without a groupId, so its node is described with Maven's default
        // plugin group.
        assertEquals("org.apache.maven.plugins", plugins.children.single().description)
        val app = dependencies.find("dependencies/app")!!
        // Dependencies are grouped by scope: core has no scope tag and lands under compile, and
        // junit-jupiter lands under test.
        assertEquals(listOf("compile", "test"), app.children.map { it.name })
        // Each group holds one dependency, with its version resolved: 1.0 through the parent's
        // version and 5.10.2 through the managed property.
        assertEquals(listOf("1.0", "5.10.2"), app.children.map { it.children.single().dependency?.version })
    }

    @Test
    fun `a sync turns dependency-tree output into one graph per module`() {
        val files = build()
        val sync = MavenDependencySync()
        val graphs = sync.getDependencyGraphs(project, files, TREE_OUTPUT)
        // The log has three "tree ... @ module" sections, and the root module shop is keyed ".".
        assertEquals(setOf(".", "core", "app"), graphs.keys)
        val app = graphs.getValue("app")
        // The first two components are app itself and the reactor module core, and both are of the
        // "project" kind.
        assertEquals(listOf("project", "project"), app.components.take(2).map { it.kind })
        // A dependency omitted as a duplicate points at the component already in the graph.
        val api = app.components.indexOfFirst { it.name == "org.junit.jupiter:junit-jupiter-api" }
        // Three components point at junit-jupiter-api: junit-jupiter, which lists it directly, and
        // junit-jupiter-params and junit-jupiter-engine, which list it only as omitted duplicates.
        assertEquals(3, app.components.count { c -> c.dependencies.any { it.to == api } })
        // app's second edge goes to junit-jupiter and keeps the test scope from the log.
        assertEquals("test", app.components[0].dependencies[1].scope)

        val nodes = sync.buildSyncNodes(project, files, TREE_OUTPUT).single()
        // Eight libraries remain once the project components app and core are left out:
        // junit-jupiter, -api, -params, -engine, opentest4j, junit-platform-commons,
        // junit-platform-engine and apiguardian-api.
        assertEquals("app" to "app · 8 libraries", nodes.children.last().let { it.graphKey to it.description })
        val tree = sync.buildGraphNodes(project, files, "app", app)
        assertEquals(listOf("com.example:core" to 6, "org.junit.jupiter:junit-jupiter" to 7), tree.map { it.name to it.line })
    }

    @Test
    fun `a real dependency-tree sync runs through the run engine`() = runBlocking {
        val files = build()
        val sync = MavenDependencySync()
        BuildClient().use { client ->
            val run = client.startRun(dir, "sync:maven", sync.createRunConfiguration(project, files)!!)
            // Reads the run's whole log flow to its end before parsing it.
            val output = client.runLog(run.id).toList().joinToString("")
            val graphs = sync.getDependencyGraphs(project, files, output)
            // On failure, the assertion message shows the last 2000 characters of the real log.
            assertEquals(setOf(".", "core", "app"), graphs.keys, output.takeLast(2000))
            // opentest4j is only transitive, so finding it shows that the real tree was resolved
            // below the direct dependencies.
            assertTrue(graphs.getValue("app").components.any { it.name == "org.opentest4j:opentest4j" })
        }
    }

    private companion object {
        /**
         * Mimics mvn dependency:tree output. The reactor banner, the blank [INFO] lines and BUILD
         * SUCCESS are noise around the sections, and parenthesised "omitted for duplicate" entries
         * refer to artifacts listed elsewhere in the tree.
         */
        val TREE_OUTPUT = """
            [INFO] --- maven-dependency-plugin:3.8.1:tree (default-cli) @ shop ---
            [INFO] com.example:shop:pom:1.0
            [INFO] 
            [INFO] --- maven-dependency-plugin:3.8.1:tree (default-cli) @ core ---
            [INFO] com.example:core:jar:1.0
            [INFO] 
            [INFO] --------------------------< com.example:app >---------------------------
            [INFO] Building app 1.0                                                   [3/3]
            [INFO] --------------------------------[ jar ]---------------------------------
            [INFO] 
            [INFO] --- maven-dependency-plugin:3.8.1:tree (default-cli) @ app ---
            [INFO] com.example:app:jar:1.0
            [INFO] +- com.example:core:jar:1.0:compile
            [INFO] \- org.junit.jupiter:junit-jupiter:jar:5.10.2:test
            [INFO]    +- org.junit.jupiter:junit-jupiter-api:jar:5.10.2:test
            [INFO]    |  +- org.opentest4j:opentest4j:jar:1.3.0:test
            [INFO]    |  +- org.junit.platform:junit-platform-commons:jar:1.10.2:test
            [INFO]    |  |  \- (org.apiguardian:apiguardian-api:jar:1.1.2:test - omitted for duplicate)
            [INFO]    |  \- org.apiguardian:apiguardian-api:jar:1.1.2:test
            [INFO]    +- org.junit.jupiter:junit-jupiter-params:jar:5.10.2:test
            [INFO]    |  +- (org.junit.jupiter:junit-jupiter-api:jar:5.10.2:test - omitted for duplicate)
            [INFO]    |  \- (org.apiguardian:apiguardian-api:jar:1.1.2:test - omitted for duplicate)
            [INFO]    \- org.junit.jupiter:junit-jupiter-engine:jar:5.10.2:test
            [INFO]       +- org.junit.platform:junit-platform-engine:jar:1.10.2:test
            [INFO]       |  +- (org.opentest4j:opentest4j:jar:1.3.0:test - omitted for duplicate)
            [INFO]       |  +- (org.junit.platform:junit-platform-commons:jar:1.10.2:test - omitted for duplicate)
            [INFO]       |  \- (org.apiguardian:apiguardian-api:jar:1.1.2:test - omitted for duplicate)
            [INFO]       +- (org.junit.jupiter:junit-jupiter-api:jar:5.10.2:test - omitted for duplicate)
            [INFO]       \- (org.apiguardian:apiguardian-api:jar:1.1.2:test - omitted for duplicate)
            [INFO] ------------------------------------------------------------------------
            [INFO] BUILD SUCCESS
        """.trimIndent()
    }
}
