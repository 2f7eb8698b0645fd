/*
 * Parses Gemfile.lock text and builds a DependencyGraph by a breadth-first walk from node 0, the
 * project. The project's edges come from the lock's top-level dependencies, scoped by the gem's
 * first Gemfile group. Each gem's edges come from its lock spec. Names not listed among the lock
 * specs become unresolved edges, and gems marked local are emitted as project components.
 */
package app.build

import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.projectmodel.ruby.GemfileLock

internal object GemfileGraphBuilder {

  fun buildGraph(lockText: String, projectName: String, gemfile: Gemfile): DependencyGraph {
    val lock = GemfileLock.parse(lockText)
    // If a name appears twice among the specs, the last spec is kept.
    val specs = lock.specs.associateBy { it.name }
    // Only each gem's first group is used; a gem absent from the Gemfile, or one with no groups,
    // gets a null scope.
    val groups: Map<String, String?> = gemfile.gems.associate { it.name to it.groups.firstOrNull() }

    val indexByName = mutableMapOf<String, Int>()
    val nodes = mutableListOf<String?>(null)
    val queue = ArrayDeque(listOf(0))
    val edges = mutableListOf<List<DependencyEdge>>()

    fun edge(name: String, constraint: String?, group: String?): DependencyEdge {
      if (name !in specs) {
        return DependencyEdge(
          to = null,
          unresolved = listOfNotNull(name, constraint).joinToString(" "),
          failure = "Not in Gemfile.lock",
          scope = group,
        )
      }
      // Each gem name gets one node, and repeat visits reuse its index, so cycles in the lock end
      // the walk.
      val to = indexByName.getOrPut(name) {
        nodes.add(name); queue.add(nodes.size - 1); nodes.size - 1
      }
      return DependencyEdge(to = to, scope = group, range = constraint)
    }

    while (queue.isNotEmpty()) {
      val name = nodes[queue.removeFirst()]
      edges.add(
        if (name == null) {
          // the root's edges are the lockfile's top-level dependencies, grouped as in the Gemfile
          lock.dependencies.map { (n, c) -> edge(n, c, groups[n]) }
        } else {
          // Only names found in specs are ever queued, so this lookup always finds a spec.
          specs.getValue(name).dependencies.map { (n, c) -> edge(n, c, null) }
        },
      )
    }

    return DependencyGraph(
      nodes.mapIndexed { i, name ->
        val gem = name?.let(specs::getValue)
        when {
          gem == null -> DependencyComponent(projectName, "project", dependencies = edges[i])
          // Local gems are emitted as project components, without a version.
          gem.local -> DependencyComponent(gem.name, "project", dependencies = edges[i])
          else -> DependencyComponent(gem.name, "library", gem.version, edges[i])
        }
      },
    )
  }
}
