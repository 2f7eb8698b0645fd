/*
 * Builds one small resolved graph whose edges point at components by list index, with null for an
 * edge that did not resolve. It checks the trees, summary and text rendering that DependencyTrees
 * derives from that graph. It also checks how LockGraph links direct dependencies to a lock file's
 * entries.
 */
package com.altatix.compiler.structure.dependency

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DependencyTreesTest {
    // app -> a:1.0 (asked 0.9) -> b:2.0; app -> b (again); app -> g:x:3.1 (unresolved)
    private val graph = DependencyGraph(listOf(
        DependencyComponent("app", "project", dependencies = listOf(
            DependencyEdge(1, requested = "0.9", scope = "compile"),
            DependencyEdge(2, scope = "test"),
            DependencyEdge(null, unresolved = "g:x:3.1", failure = "not found"),
        )),
        DependencyComponent("a", "library", "1.0", listOf(DependencyEdge(2))),
        DependencyComponent("b", "library", "2.0"),
    ))

    @Test
    fun `expands each component once, marks repeats and unresolved edges, and looks up direct declarations`() {
        val nodes = DependencyTrees.buildTrees(graph, "deps", lookup = { if (it == "a") DependencyTrees.Declared("pom.xml", 7) else null })
        assertEquals(listOf("a", "b", "g:x"), nodes.map { it.name })
        val (a, b, missing) = nodes
        // Node ids are the given prefix plus a counter. a's child takes deps/1 before the second
        // root does, so numbering goes into children first.
        assertEquals(listOf("deps/0", "deps/1"), listOf(a.id, a.children.single().id))
        assertEquals("0.9", a.dependency?.requested)
        assertEquals(1, a.dependency?.libraries)
        assertEquals("pom.xml" to 7, a.file to a.line)
        // b is expanded where it is first met, under a. Its second appearance, as a direct
        // dependency of app, is marked deduped and has no children.
        assertFalse(a.children.single().dependency!!.deduped)
        assertTrue(b.dependency!!.deduped)
        assertTrue(b.children.isEmpty())
        assertEquals("3.1", missing.dependency?.version)
        assertEquals("not found", missing.dependency?.unresolved)
        // The two libraries are a and b. The one moved is a, asked at 0.9 and resolved to 1.0, and
        // the one unresolved is g:x.
        assertEquals("2 libraries · 1 moved · 1 unresolved", DependencyTrees.summarize(graph))
        val rendered = """
            app
            +--- a 1.0 (requested 0.9)
            |    \--- b 2.0
            +--- b 2.0 (*)
            \--- g:x 3.1 (unresolved: not found)
        """.trimIndent()
        assertEquals(rendered, DependencyTrees.render(graph))
    }

    @Test
    fun `a lock graph links locked directs and leaves the others unresolved`() {
        val g = LockGraph.buildGraph(
            "proj",
            listOf(LockGraph.Direct("x", "^1", null), LockGraph.Direct("y", "2", "dev")),
            mapOf("x" to LockGraph.Locked("1.2", listOf("z", "gone")), "z" to LockGraph.Locked("0.1", listOf("x"))),
            "Manifest.lock",
        )
        // Only locked names become components: y is not locked and gone is not a key of the map,
        // so neither appears.
        assertEquals(listOf("proj", "x", "z"), g.components.map { it.name })
        val missing = g.components[0].dependencies[1]
        assertEquals(null to "y 2", missing.to to missing.unresolved)
        assertEquals("Not in Manifest.lock", missing.failure)
        // x's edge to gone is dropped entirely rather than kept as unresolved, so only z at index
        // 2 remains. z points back to x at index 1, and that cycle stays as two plain edges.
        assertEquals(listOf(2), g.components[1].dependencies.map { it.to })
        assertEquals(listOf(1), g.components[2].dependencies.map { it.to })
    }
}
