/*
 * Parses console output from the Maven dependency tree goal into one DependencyGraph per project,
 * plus placeholder graphs for projects whose dependency resolution failed. parse walks the lines
 * once, and a header line opens a fresh ProjectTreeBuilder. The first coordinate line after the
 * header becomes the root, the following branch lines are passed to addLine with their depth, and
 * the first line that is not a branch closes the tree. ProjectTreeBuilder removes duplicate
 * artifacts and tracks the current ancestry, so each line is linked to its parent by depth alone.
 */
package app.build

import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph

object MavenTreeParser {
    private val treeHeaderPattern =
        Regex("""^--- (?:maven-)?dependency(?:-plugin)?:\S+:tree \([^)]*\) @ (\S+) ---$""")
    private val treeLinePattern =
        Regex("""^((?:\|  |   )*)(?:\+- |\\- )(.+)$""")
    private val resolutionErrorPattern =
        Regex("""on project ([^:\s]+): (Could not resolve dependencies.*)$""")
    private val managedVersionPattern = Regex("""version managed from ([^;)\s]+)""")
    /**
     * Matches a root coordinate with four or five colon-separated fields and no whitespace, for
     * example "com.x:app:jar:1.0".
     */
    private val coordinatePattern = Regex("""^[^\s:]+(?::[^\s:]+){3,4}$""")
    /**
     * The lazy group stops before a trailing ")", so "omitted for conflict with 2.0)" captures
     * "2.0".
     */
    private val omittedConflictPattern = Regex("""omitted for conflict with (\S+?)\)?$""")

    fun parse(text: String): Map<String, DependencyGraph> {
        val graphs = mutableMapOf<String, DependencyGraph>()
        val errored = mutableMapOf<String, String>()
        var builder: ProjectTreeBuilder? = null
        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trimEnd('\r')
            // Only the first error message for each project is kept.
            if (line.startsWith("[ERROR]")) {
                resolutionErrorPattern.find(line)?.let { match ->
                    errored.putIfAbsent(match.groupValues[1], match.groupValues[2])
                }
            }
            val content = line.removePrefix("[INFO]").removePrefix(" ")
            val header = treeHeaderPattern.matchEntire(content.trim())
            if (header != null) {
                // A new header closes any tree still open.
                builder?.let { graphs[it.coordinate] = it.build() }
                builder = ProjectTreeBuilder(header.groupValues[1])
                return@forEach
            }
            val active = builder ?: return@forEach
            if (!active.started) {
                // Lines between the header and the root coordinate are ignored.
                if (coordinatePattern.matches(content.trim())) {
                    active.startTree(content.trim())
                }
                return@forEach
            }
            val branch = treeLinePattern.matchEntire(content)
            if (branch == null) {
                // a line that no longer belongs to the tree closes it
                graphs[active.coordinate] = active.build()
                builder = null
                return@forEach
            }
            // Each indent unit is three characters, so "+- " gives depth 1 and "|  \- " gives
            // depth 2.
            active.addLine(branch.groupValues[1].length / 3 + 1, branch.groupValues[2].trim())
        }
        builder?.let { graphs[it.coordinate] = it.build() }

        // A failure only produces a placeholder when no tree was parsed for that project.
        errored.forEach { (project, message) ->
            if (project !in graphs) {
                graphs[project] = DependencyGraph(
                    listOf(
                        DependencyComponent(
                            name = project,
                            kind = "project",
                            dependencies = listOf(DependencyEdge(to = null, requested = "dependencies", failure = message)),
                        ),
                    ),
                )
            }
        }
        return graphs
    }

    /**
     * components and edgesByComponent share indices, with index 0 as the root. indexByCoordinate
     * maps each artifact to a single component however often it appears.
     */
    private class ProjectTreeBuilder(val coordinate: String) {
        private val components = mutableListOf<DependencyComponent>()
        private val edgesByComponent = mutableListOf<MutableList<DependencyEdge>>()
        private val indexByCoordinate = HashMap<String, Int>()
        /**
         * Holds the component indices along the current path from the root, so the last entry is
         * the parent for the next line.
         */
        private val parentStack = mutableListOf<Int>()
        var started = false
            private set

        fun startTree(header: String) {
            started = true
            // "com.x:app:jar:1.0" gives the name "com.x:app" and the version "1.0".
            val parts = header.substringBefore(' ').split(':')
            components += DependencyComponent(
                name = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else header,
                kind = "project",
                version = parts.getOrNull(3),
            )
            edgesByComponent.add(mutableListOf())
            parentStack += 0
        }

        fun addLine(depth: Int, line: String) {
            val omitted = line.startsWith("(")
            // Lines in parentheses are omitted entries, and their text ends at " - ". Other lines
            // drop their trailing notes after " (".
            val text = if (omitted) line.removePrefix("(").substringBefore(" - ") else line.substringBefore(" (")
            val parts = text.trim().split(':')
            if (parts.size < 5) return
            // "g:a:jar:tests:2.0:test" gives the coordinate "g:a:tests", the version "2.0" and
            // "test" as the last field. Lines with fewer than five fields are dropped.
            val classifier = if (parts.size >= 6) parts[3] else null
            val version = parts[parts.size - 2]
            val type = parts.last()
            val coordinate = listOf(parts[0], parts[1], classifier).filterNotNull().joinToString(":")
            // A managed version is recorded as the requested one. For a conflict omission, the
            // version written on the line is the one that was requested.
            val managed = managedVersionPattern.find(line)?.groupValues?.get(1)
                ?: if (omitted && omittedConflictPattern.containsMatchIn(line)) version else null

            var index = indexByCoordinate[coordinate]
            if (index == null) {
                val componentVersion = if (omitted) {
                    // An artifact first seen as a conflict omission takes the winning version, for
                    // example 2.0 from "(g:a:jar:1.0:compile - omitted for conflict with 2.0)".
                    omittedConflictPattern.find(line)?.groupValues?.get(1) ?: version
                } else {
                    version
                }
                components += DependencyComponent(name = coordinate, kind = "library", version = componentVersion)
                edgesByComponent.add(mutableListOf())
                index = components.size - 1
                indexByCoordinate[coordinate] = index
            }
            // A resolved occurrence overrides any version set earlier.
            if (!omitted && components[index].version != version) {
                components[index] = components[index].copy(version = version)
            }

            // Popping down to the given depth leaves the parent on top. If the stack is empty, no
            // edge is added.
            while (parentStack.size > depth) parentStack.removeAt(parentStack.size - 1)
            val parent = parentStack.lastOrNull() ?: return
            edgesByComponent[parent].add(DependencyEdge(
                to = index,
                requested = managed.takeUnless { it == null || it == components[index].version },
                scope = type,
                optional = "(optional)" in line,
            ))
            // Omitted entries are never pushed, so they cannot become parents.
            if (!omitted) {
                parentStack += index
            }
        }

        fun build(): DependencyGraph = DependencyGraph(
            components.mapIndexed { index, component -> component.copy(dependencies = edgesByComponent[index]) },
        )
    }
}
