/*
 * Turns composer.lock JSON and the project's composer manifest into a DependencyGraph, or null
 * when the text is not a JSON object. Locked packages and dev packages are indexed by lowercased
 * name, and names they replace or provide are added as aliases. A breadth-first walk starts at
 * node 0, the project, using the manifest's requirements, then follows each reached package's
 * require map. Every package reached gets one node index, in discovery order. Requirements with no
 * locked match become unresolved edges.
 */
package app.build

import com.altatix.client.Json
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.projectmodel.php.ComposerManifest
import tools.jackson.databind.JsonNode
import java.util.Locale

internal object ComposerGraphBuilder {

  fun buildGraph(
    json: String,
    projectName: String,
    manifest: ComposerManifest,
  ): DependencyGraph? {
    // A parse failure or a top-level array or scalar makes the whole build return null rather than
    // throw.
    val root = runCatching { Json.mapper.readTree(json) }.getOrNull()?.takeIf(JsonNode::isObject)
      ?: return null

    val all = root.path("packages").values() + root.path("packages-dev").values()
    val named = all.filter { it.path("name").isString }
    val index = HashMap<String, JsonNode>()
    for (pkg in named) {
      // If two entries share a lowercased name, the later one wins, so a packages-dev entry
      // overrides a packages entry.
      index[normalizeName(pkg.path("name").asString())] = pkg
    }
    // replaced or provided names resolve to the supplying package unless a real package has that name
    for (pkg in named) {
      for (key in listOf("replace", "provide")) {
        for (target in pkg.path(key).propertyNames()) {
          // When several packages supply the same alias, the first one in packages-then-dev order
          // keeps it.
          index.putIfAbsent(normalizeName(target), pkg)
        }
      }
    }

    val indexByName = mutableMapOf<String, Int>()
    // The queue and nodes both start with index 0, which stands for the project itself and has no
    // JSON node.
    val queue = ArrayDeque(listOf(0))
    val nodes = mutableListOf<JsonNode?>(null)
    val edges = mutableListOf<List<DependencyEdge>>()

    fun edge(name: String, constraint: String?, group: String?): DependencyEdge {
      val target = index[normalizeName(name)]
        ?: return DependencyEdge(
          to = null,
          unresolved = listOfNotNull(name, constraint).joinToString(" "),
          failure = "Not in composer.lock",
          scope = group,
        )
      val targetName = normalizeName(target.path("name").asString())
      // Nodes are keyed by the supplying package's real name, so an alias and its supplier share
      // one node, and each package is queued only once, which ends cycles.
      val to = indexByName.getOrPut(targetName) {
        nodes.add(target)
        queue.add(nodes.size - 1)
        nodes.size - 1
      }
      return DependencyEdge(to = to, scope = group, range = constraint)
    }

    // breadth-first walk; node 0 (null) is the project itself
    while (queue.isNotEmpty()) {
      // Indexes are queued in the order they are assigned, so the nth edge list added belongs to
      // nodes[n].
      val pkg = nodes[queue.removeFirst()]
      val nodeEdges = if (pkg == null) {
        manifest.requires.map { req ->
          edge(req.name, req.constraint, ComposerManifest.TABLES[req.table])
        }
      } else {
        pkg.path("require").properties()
          .filter { it.value.isString && !ComposerManifest.isPlatformRequirement(it.key) }
          .map { (name, constraint) -> edge(name, constraint.asString(), null) }
      }
      edges.add(nodeEdges)
    }

    return DependencyGraph(
      components = nodes.mapIndexed { i, pkg ->
        if (pkg == null) {
          DependencyComponent(
            name = projectName,
            kind = "project",
            dependencies = edges[i],
          )
        } else {
          DependencyComponent(
            name = pkg.path("name").asString(),
            kind = "library",
            version = pkg.path("version").asString().ifEmpty { null },
            dependencies = edges[i],
          )
        }
      },
    )
  }

  private fun normalizeName(name: String): String = name.lowercase(Locale.ROOT)
}
