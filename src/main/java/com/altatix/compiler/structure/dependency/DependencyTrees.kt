/*
 * Turns a resolved dependency graph into panel tree nodes, summary counts and an indented text
 * rendering. In the graph, component 0 is the root, and each edge points at another component by
 * its list index. buildTrees walks the root's edges depth-first through buildNode, which shares a
 * seen set, an id counter and the per-component library counts that reachableLibraryCounts works
 * out once. The count functions feed summarize, and render prints the output of buildTrees, so the
 * text expands the tree just as the panel does.
 */
package com.altatix.compiler.structure.dependency

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import kotlin.jvm.internal.Ref

/**
 * Builds the panel's Dependencies view model from the resolved [DependencyGraph].
 */
internal object DependencyTrees {

  fun buildTrees(
    graph: DependencyGraph,
    prefix: String,
    mode: String = "sync",
    lookup: (name: String) -> Declared? = { findDeclaration(it) },
  ): List<BuildPanelNodeResponse> {
    val components = graph.components
    if (components.isEmpty()) return emptyList()
    // Computed once for every component before the walk, so each node's `libraries` figure is a
    // lookup rather than a fresh search.
    val reachable = reachableLibraryCounts(graph)
    // Marking the root as seen means an edge back to component 0 becomes a deduped leaf instead of
    // expanding the root's edges a second time.
    val seen = hashSetOf(0)
    val counter = Ref.IntRef()
    return components[0].dependencies.map { edge ->
      buildNode(prefix, counter, lookup, mode, components, seen, reachable, edge, root = true)
    }
  }

  // An edge that could not be resolved to a component. `unresolved` carries the coordinate
  // string as reported; with three or more parts the first two form the name and the rest
  // the version.
  private fun unresolvedNode(edge: DependencyEdge): DependencyNodeResponse {
    val coordinate = edge.unresolved ?: "unknown"
    val parts = coordinate.split(':')
    // For "g:a:1.0" the name is "g:a" and the version "1.0". For "g:a:1.0:jdk8" the version is
    // "1.0:jdk8". For "g:a" the whole string is the name and the version is null.
    val name = if (parts.size >= 3) parts.take(2).joinToString(":") else coordinate
    val version = if (parts.size >= 3) parts.drop(2).joinToString(":") else null
    return DependencyNodeResponse(
      name = name,
      kind = "library",
      version = version,
      unresolved = edge.failure ?: "Could not be resolved",
      scope = edge.scope,
    )
  }

  /**
   * Dropping the first component leaves out the root, even when its kind is library.
   */
  fun countLibraries(graph: DependencyGraph): Int = graph.components.drop(1).count { it.kind == "library" }

  /**
   * Counts distinct target indices, not edges: two edges requesting 1.0 and 1.1 of a library
   * resolved at 1.2 count once. A null or out-of-range target is skipped.
   */
  fun countMoved(graph: DependencyGraph): Int =
    graph.components.flatMap { node ->
      node.dependencies.mapNotNull { edge ->
        val requestedComponent = graph.components.getOrNull(edge.to ?: return@mapNotNull null)
        if (
          requestedComponent?.kind == "library" &&
          !edge.requested.isNullOrBlank() &&
          edge.requested != requestedComponent.version
        ) {
          edge.to
        } else {
          null
        }
      }
    }.toSet().size

  /**
   * Distinct unresolved strings among edges with no target. All such edges whose `unresolved` is
   * null together count as one.
   */
  fun countUnresolved(graph: DependencyGraph): Int =
    graph.components.flatMap { node ->
      node.dependencies.filter { it.to == null }.map { it.unresolved }
    }.toSet().size

  /**
   * Counts names that resolve to two or more distinct versions among library components targeted
   * by a non-optional edge. For example, "x" at 1.0 and at 2.0, both targeted, gives 1.
   */
  fun countDuplicated(graph: DependencyGraph): Int {
    val reachable = graph.components
      .flatMap { node ->
        node.dependencies.filter { it.scope != "optional" }.mapNotNull { it.to }
      }
      .toSet()
    return graph.components
      .withIndex()
      .filter { reachable.contains(it.index) && it.value.kind == "library" }
      .groupBy { it.value.name }
      .count { (_, entries) ->
        entries.mapNotNull { it.value.version }.toSet().size > 1
      }
  }

  /**
   * The library count always appears, in the singular at exactly 1. The other counts are left out
   * when zero, giving for example "3 libraries · 1 moved".
   */
  fun summarize(graph: DependencyGraph): String =
    listOf(
      countLibraries(graph).let { "$it ${if (it == 1) "library" else "libraries"}" },
      countMoved(graph).takeIf { it > 0 }?.let { "$it moved" },
      countDuplicated(graph).takeIf { it > 0 }?.let { "$it duplicated" },
      countUnresolved(graph).takeIf { it > 0 }?.let { "$it unresolved" },
    ).filterNotNull().joinToString(" · ")

  /** For each component (indexed parallel to [DependencyGraph.components]), how many distinct library artifacts its transitive subtree reaches. */
  fun reachableLibraryCounts(graph: DependencyGraph): IntArray {
    val components = graph.components
    // A separate breadth-first search runs from each start index. Marking the start seen first
    // keeps it out of its own count, even through a cycle. For A→B(lib), B→C(lib) and A→C, A gets
    // 2 and B gets 1.
    return IntArray(components.size) { start ->
      val seen = BooleanArray(components.size)
      seen[start] = true
      val queue = ArrayDeque<Int>()
      queue.add(start)
      var libs = 0
      while (queue.isNotEmpty()) {
        val node = components[queue.removeFirst()]
        node.dependencies.forEach { edge ->
          val to = edge.to ?: return@forEach
          if (to in components.indices && !seen[to]) {
            seen[to] = true
            if (components[to].kind == "library") libs++
            queue.add(to)
          }
        }
      }
      libs
    }
  }

  private fun buildNode(
    prefix: String,
    counter: Ref.IntRef,
    lookup: (name: String) -> Declared?,
    mode: String,
    components: List<DependencyComponent>,
    seen: HashSet<Int>,
    reachable: IntArray,
    edge: DependencyEdge,
    root: Boolean,
  ): BuildPanelNodeResponse {
    // The id is taken before any children are built, so ids follow pre-order: the first root edge
    // gets prefix/0, then its first child gets prefix/1.
    val id = "$prefix/${counter.element++}"
    // Edges without a target, or with one outside the component list, are shown as unresolved.
    val index = edge.to?.takeIf { it in components.indices }
      ?: return unresolvedNode(edge).let { unresolved ->
        val decl = if (root) lookup(unresolved.name) else null
        BuildPanelNodeResponse(
          id = id,
          name = unresolved.name,
          kind = "dependency",
          description = unresolved.version,
          file = decl?.file,
          line = decl?.line,
          group = mode,
          dependency = unresolved,
        )
      }
    val component = components[index]
    // This is true only the first time an index is reached anywhere in the walk. A shared
    // component therefore expands under its first depth-first occurrence and appears as a deduped
    // leaf after that, which also stops cycles.
    val firstVisit = seen.add(index)
    val children = if (firstVisit) {
      component.dependencies.map { child ->
        buildNode(prefix, counter, lookup, mode, components, seen, reachable, child, root = false)
      }
    } else {
      emptyList()
    }
    val decl = if (root) lookup(component.name) else null
    return BuildPanelNodeResponse(
      id = id,
      name = component.name,
      kind = "dependency",
      description = component.version,
      file = decl?.file,
      line = decl?.line,
      group = mode,
      children = children,
      dependency = DependencyNodeResponse(
        name = component.name,
        kind = component.kind,
        version = component.version,
        requested = edge.requested?.takeIf { it.isNotBlank() && it != component.version },
        range = edge.range,
        deduped = !firstVisit,
        scope = edge.scope,
        libraries = reachable[index],
      ),
    )
  }

  /**
   * The graph as indented text under the root's name, one dependency a line, expanded as
   * [buildTrees] expands it: a repeat is marked `(*)`, a requested version that moved and an
   * unresolved edge are noted.
   */
  fun render(graph: DependencyGraph): String {
    // An empty graph renders as an empty string.
    val lines = mutableListOf(graph.components.firstOrNull()?.name ?: return "")
    fun walk(nodes: List<BuildPanelNodeResponse>, indent: String) {
      nodes.forEachIndexed { i, node ->
        val last = i == nodes.lastIndex
        val dependency = node.dependency
        // Produces lines such as "+--- g:a 1.0 (requested 0.9)", with "\--- " used for the last
        // sibling.
        lines += indent + (if (last) "\\--- " else "+--- ") + listOfNotNull(
          node.name,
          dependency?.version,
          dependency?.requested?.let { "(requested $it)" },
          dependency?.unresolved?.let { "(unresolved: $it)" },
          "(*)".takeIf { dependency?.deduped == true },
        ).joinToString(" ")
        // Under a last sibling the indent is spaces, so no vertical bar continues past the end of
        // its list.
        walk(node.children, indent + if (last) "     " else "|    ")
      }
    }
    // The "render" prefix only shapes node ids, which the text never prints.
    walk(buildTrees(graph, "render"), "")
    return lines.joinToString("\n")
  }

  data class Declared(val file: String, val line: Int?)

  // Default lookup: no declaration location is known.
  private fun findDeclaration(@Suppress("UNUSED_PARAMETER") name: String): Declared? = null
}
