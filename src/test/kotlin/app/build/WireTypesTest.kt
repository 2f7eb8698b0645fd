/*
 * Checks two separate things. Json must write and read back the client's wire types field for
 * field. ProjectFiles must answer listings and reads on a real folder, with editor text taking
 * precedence over disk.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WireTypesTest {
    @Test
    fun `Json writes and reads back panel nodes and graphs unchanged`() {
        val node = BuildPanelNodeResponse(
            id = "task:build", name = "build", kind = "task",
            runConfiguration = RunConfigurationRequest("build", RunLaunch(executable = "make", args = listOf("all")), kind = "make"),
            children = listOf(BuildPanelNodeResponse(id = "c", name = "child", kind = "script", line = 3)),
        )
        // Compared with equals after the trip, so the nested child, the run configuration and the
        // fields left at their defaults must all survive Json.write and readValue.
        assertEquals(node, Json.mapper.readValue(Json.write(node), BuildPanelNodeResponse::class.java))
        val graph = DependencyGraph(listOf(
            DependencyComponent("app", "root", dependencies = listOf(DependencyEdge(1, requested = "^1.0"))),
            DependencyComponent("lib", "package", "1.2.0"),
        ))
        assertEquals(graph, Json.mapper.readValue(Json.write(graph), DependencyGraph::class.java))
        // A missing key takes the field's default.
        assertEquals(RunLaunch(executable = "ls"), Json.mapper.readValue("""{"executable":"ls"}""", RunLaunch::class.java))
    }

    @Test
    fun `ProjectFiles lists and reads a real folder, editor text first`(@TempDir root: Path) {
        Files.createDirectories(root.resolve("a/b"))
        Files.writeString(root.resolve("a/b/x.txt"), "disk")
        Files.writeString(root.resolve("top.txt"), "0123456789")
        val files = ProjectFiles.scan(root)
        // Only files are listed, as root-relative paths with forward slashes; the folders a and
        // a/b do not appear.
        assertEquals(listOf("a/b/x.txt", "top.txt"), files.paths)
        // listFiles returns paths relative to the given folder and includes files in its
        // subfolders.
        assertEquals(listOf("b/x.txt"), files.listFiles("a"))
        assertEquals("disk", files.readText("a/b/x.txt"))
        // With a limit of 4, readText gives null for the 10-character file rather than cutting it,
        // while readHead returns its first 4 characters.
        assertNull(files.readText("top.txt", 4))
        assertEquals("0123", files.readHead("top.txt", 4))
        assertFalse(files.exists("missing"))
        // ancestors starts with the path itself and ends with the empty string standing for the
        // root.
        assertEquals(listOf("a/b", "a", ""), files.ancestors("a/b"))
        // The editor map wins over the disk text, and a leading ./ in the requested path still
        // finds the entry.
        assertEquals("editor", ProjectFiles(root, files.paths, mapOf("a/b/x.txt" to "editor")).readText("./a/b/x.txt"))
        assertEquals("a/b", ProjectFiles.join("a/", "b"))
        assertEquals(".", ProjectFiles.workingDir(""))
    }
}
