/*
 * Builds dependency graphs from text lines that start with a marker followed by a JSON object,
 * grouping them by project and then by configuration. parseConfigurations picks out and decodes
 * those lines, and graphOf turns each object into a DependencyGraph. toComponent builds one
 * component per entry of the "components" array, and versionOf works out which version string an
 * edge records. Edges point at components by their position in that array, so the component list
 * is built first and the edges are attached afterwards.
 */
package app.build

import com.altatix.client.Json
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph

object AppDependencyParser {
    private const val MARKER = "@app-dependencies "

    /**
     * Lines that are not valid JSON, or that lack "project" or "configuration", are skipped. A
     * later line with the same project and configuration replaces the earlier graph.
     */
    fun parseConfigurations(text: String): Map<String, Map<String, DependencyGraph>> {
        val projects = mutableMapOf<String, MutableMap<String, DependencyGraph>>()
        text.lineSequence()
            .filter { it.startsWith(MARKER) }
            .forEach { line ->
                val node = runCatching { Json.mapper.readTree(line.substring(MARKER.length)) }.getOrNull()
                    ?: return@forEach
                val project = node["project"]?.asString() ?: return@forEach
                val configuration = node["configuration"]?.asString() ?: return@forEach
                projects.getOrPut(project) { mutableMapOf() }[configuration] = graphOf(project, configuration, node)
            }
        return projects
    }

    private fun graphOf(
        project: String,
        configuration: String,
        node: tools.jackson.databind.JsonNode,
    ): DependencyGraph {
        val error = node["error"]?.asString()
        // A reported error gives a graph with one project component and one unresolved edge that
        // carries the configuration name and the error text.
        if (error != null) {
            return DependencyGraph(
                listOf(
                    DependencyComponent(
                        name = project,
                        kind = "project",
                        dependencies = listOf(DependencyEdge(to = null, unresolved = configuration, failure = error)),
                    ),
                ),
            )
        }
        val components = node["components"]?.toList().orEmpty()
        val projectComponents = components.map(::toComponent)
        // projectComponents keeps the order of the components array, so an edge's numeric "to" is
        // checked against those indices and used as is.
        val resolved = components.mapIndexed { index, element ->
            val component = projectComponents[index]
            val edges = element["deps"]?.toList().orEmpty().map { dep ->
                val requested = dep["requested"]?.asString()
                // A "to" that is not a number or is out of range, for example 5 with three
                // components, gives an unresolved edge.
                val target = dep["to"]?.takeIf { it.isNumber }?.asInt()?.takeIf { it in projectComponents.indices }
                if (target == null) {
                    DependencyEdge(to = null, unresolved = requested, failure = dep["failure"]?.asString())
                } else {
                    DependencyEdge(to = target, requested = requested?.let { versionOf(it, projectComponents[target]) })
                }
            }
            component.copy(dependencies = edges)
        }
        return DependencyGraph(resolved)
    }

    /**
     * "project" takes precedence over "module", and a blank module version becomes null.
     */
    private fun toComponent(node: tools.jackson.databind.JsonNode): DependencyComponent = when {
        node.has("project") -> DependencyComponent(name = node["project"].asString(), kind = "project")
        node.has("module") -> DependencyComponent(
            name = node["module"].asString(),
            kind = "library",
            version = node["version"]?.asString()?.takeIf { it.isNotBlank() },
        )
        else -> DependencyComponent(name = node["other"]?.asString() ?: "unknown", kind = "library")
    }

    /**
     * With component name "g:a", a requested "g:a" gives null, "g:a:1.2" gives "1.2" and "x:y:3"
     * is returned unchanged; project targets never record a version.
     */
    private fun versionOf(requested: String, component: DependencyComponent): String? = when {
        component.kind == "project" || requested.startsWith("project ") -> null
        requested == component.name -> null
        requested.startsWith("${component.name}:") -> requested.substring(component.name.length + 1).takeIf { it.isNotBlank() }
        else -> requested
    }
}
