/*
 * Checks that PanelRegistry picks the right sync source for each build kind and builds a project's
 * tree from its files together with a stored sync record. The record holds a fingerprint of the
 * sync inputs; while it matches the files the tree is fresh, and once a sync input's content
 * changes the registry reports the record stale.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.panel.GradleTasksSync
import com.altatix.compiler.structure.panel.MavenDependencySync
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PanelRegistryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `routes each kind to its sync source and reader, and a changed sync input makes the tree stale`() {
        val registry = PanelRegistry.create()
        // Each kind key must map to an instance of the listed class, with the kind as the failure
        // message.
        mapOf(
            "gradle" to GradleTasksSync::class, "maven" to MavenDependencySync::class, "cargo" to CargoSyncProvider::class,
            "xcode" to XcodePanelProvider::class, "go" to GoProjectResolver::class, "bazel" to BazelPanelSource::class,
            "cmake" to CMakeProjectProvider::class, "meson" to MesonRunProvider::class, "ninja" to NinjaRunProvider::class,
            "buck2" to Buck2SyncProvider::class, "bundler" to RakeNodeProvider::class,
        ).forEach { (kind, source) -> assertTrue(source.isInstance(registry.syncFor(kind)), kind) }

        Files.writeString(dir.resolve("pom.xml"), "<project><artifactId>a</artifactId></project>")
        Files.writeString(dir.resolve("build.sbt"), "name := \"a\"\n")
        val files = ProjectFiles.scan(dir)
        val maven = PanelProject("maven:", "maven", "a", "", "pom.xml")
        // An sbt project with no record still yields a tree, with a single "tasks" section.
        assertEquals(listOf("tasks"), registry.buildTree(PanelProject("sbt:", "sbt", "a", "", "build.sbt"), files, emptyList(), null).nodes.map { it.id })

        // A recorded sync section joins the sections read from the files, in the panel's order.
        val recorded = BuildPanelNodeResponse("dependencies", "Dependencies", "section", group = "sync")
        // The fingerprint is taken from the current files, so this record matches them at first.
        val record = SyncRecord(1L, registry.inputFingerprint(maven, files, registry.syncFor("maven")!!), listOf(recorded))
        val tree = registry.buildTree(maven, files, emptyList(), record)
        assertEquals(listOf("lifecycle", "dependencies"), tree.nodes.map { it.id })
        // Because the fingerprint matches the files, the merged tree is not marked stale.
        assertFalse(tree.stale)
        // files is still the earlier scan, so staleness here comes from the pom's changed content,
        // not from a change of paths.
        Files.writeString(dir.resolve("pom.xml"), "<project><artifactId>b</artifactId></project>")
        assertTrue(registry.isStale(maven, files, record))
    }
}
