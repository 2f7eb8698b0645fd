package app.build

import com.altatix.compiler.structure.panel.GradleTasksSync
import com.altatix.compiler.structure.panel.MavenDependencySync
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The build panels through the start's [StructureService], on a folder with a project of each of five kinds. */
class PanelSyncTest {
    @Test
    fun `the registry routes each kind that syncs to its sync source, and others to none`() {
        val registry = PanelRegistry.create()
        val sources = mapOf(
            "gradle" to GradleTasksSync::class, "maven" to MavenDependencySync::class, "cargo" to CargoSyncProvider::class,
            "xcode" to XcodePanelProvider::class, "go" to GoProjectResolver::class, "bazel" to BazelPanelSource::class,
            "cmake" to CMakeProjectProvider::class, "meson" to MesonRunProvider::class, "ninja" to NinjaRunProvider::class,
            "buck2" to Buck2SyncProvider::class, "bundler" to RakeNodeProvider::class,
        )
        assertEquals(sources, sources.mapValues { (kind, _) -> registry.syncFor(kind)?.let { it::class } })
        assertNull(registry.syncFor("node"))
    }
}
