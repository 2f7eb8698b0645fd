package app.build

import com.altatix.client.response.StructureProjectResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID

// Loads the structure projects for a build path: it groups build units by tool, adds the
// directories found by the tool selection, the Xcode candidates and the Bazel build files,
// and returns them together.
class PanelSync(
    private val buildService: BuildService,
    private val registry: PanelRegistry,
    private val cache: TimingSource,
) : StructureService {

    private class Tool(
        val tool: String, val label: String, val icon: String, val manifest: String,
    )

    /** Collects the projects of the build units, the tool manifests, the Xcode projects and the Bazel build files. */
    private suspend fun loadStructureProjects(path: Path, entries: List<String>): List<StructureProjectResponse> {
        val buildSystems = buildService.compilerStatus(path, entries).units
        /**
         * Units of these tools are not listed on their own; they are attached by (tool, dir) to
         * the projects found on disk. On a duplicate key the last unit wins.
         */
        val buildSystemMap = buildSystems
            .filter { it.tool in listOf("maven", "swift", "xcode", "bazel") }
            .associateBy { Pair(it.tool, it.dir) }
        val buildSystemProjects = buildSystems
            .filter { it.tool !in listOf("maven", "swift", "xcode", "bazel") }
            .map { buildProjectResponse(path, entries, it.id, it.tool, it.label, it.icon, it.name, it.dir, it.manifest, it) }

        /**
         * A package.json is skipped where a TypeScript unit already covers the same directory.
         */
        val existing = buildSystemProjects.map { Pair(it.kind, it.dir) }.toSet()

        val toolProjects = selectToolDirs(entries, existing)
            .map { (tool, dir) ->
                val parent = dir.substringBeforeLast('/', "")
                // The id uses the manifest's directory, with "." for the root, so "package.json"
                // gives "node:.".
                val id = "${tool.tool}:${parent.ifEmpty { "." }}"
                // At the root the name falls back to the build path's file name, or "" if it has
                // none.
                val defaultName = parent.substringAfterLast('/').ifEmpty { path.fileName?.toString() ?: "" }
                val buildSystem = buildSystemMap[Pair(tool.tool, parent)]
                buildProjectResponse(path, entries, id, tool.tool, tool.label, tool.icon, defaultName, parent, dir, buildSystem)
            }

        val xcodeProjects = listProjectCandidates(path, entries).map { (pin, dir, name) ->
            val id = "xcode:${resolveXcodeProject(pin)}"
            val buildSystem = buildSystemMap[Pair("xcode", dir)]
            buildProjectResponse(path, entries, id, "xcode", "Xcode", "xcode", name, dir, pin, buildSystem)
        }

        val bazelProjects = BazelBuildFiles.pickBuildFilePerDir(entries)
            .take(300)
            .map { file ->
                val dir = ProjectFiles.dirOf(file)
                val id = "bazel:${dir.ifEmpty { "." }}"
                val defaultName = dir.substringAfterLast('/').ifEmpty { path.fileName?.toString() ?: "" }
                val buildSystem = buildSystemMap[Pair("bazel", dir)]
                buildProjectResponse(path, entries, id, "bazel", "Bazel", "bazel", defaultName, dir, file, buildSystem)
            }

        return buildSystemProjects + toolProjects + xcodeProjects + bazelProjects
    }

    private fun selectToolDirs(entries: List<String>, existing: Set<Pair<String, String>>): List<Pair<Tool, String>> {
        // Manifests match by exact file name, so Gradle matches either build.gradle or
        // build.gradle.kts.
        val manifests = entries
            .filterNot { PathFilter.isIgnored(it) }
            .mapNotNull { e -> TOOLS.firstOrNull { it.manifest == e.substringAfterLast('/') }?.let { it to e } }

        // Keeps only the top-most pom.xml of each tree: with "pom.xml" and "api/pom.xml", the
        // nested one has "" among its ancestors and is dropped.
        val mavenDirs = manifests
            .filter { (t, _) -> t.tool == "maven" }
            .map { (_, m) -> m.substringBeforeLast('/', "") }
            .toSet()

        return manifests
            .filter { (tool, manifest) ->
                val dir = manifest.substringBeforeLast('/', "")
                when (tool.tool) {
                    "maven" -> ancestorDirs(dir).none { it in mavenDirs }
                    "node" -> Pair("typescript", dir) !in existing
                    else -> true
                }
            }
            .sortedWith(compareBy({ it.second.count { c -> c == '/' } }, { it.second }))
            .take(300)
    }

    /**
     * "a/b" gives ["a", ""]; the root has no ancestors.
     */
    private fun ancestorDirs(dir: String): List<String> =
        if (dir.isEmpty()) {
            emptyList()
        } else {
            // Each step goes one directory up; the root ("") is the last one.
            generateSequence(dir.substringBeforeLast('/', "")) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toList()
        }

    private companion object {
        /**
         * Name-based UUID, so the same root and key always give the same key.
         */
        fun syncKey(root: Path, key: String): String =
            "sync:" + UUID.nameUUIDFromBytes("$root\n$key".toByteArray(StandardCharsets.UTF_8))

        private val TOOLS = listOf(
            Tool("node", "npm", "npm", "package.json"),
            Tool("typescript", "TypeScript", "nx", "tsconfig.json"),
            Tool("maven", "Maven", "maven", "pom.xml"),
            Tool("gradle", "Gradle", "gradle", "build.gradle"),
            Tool("gradle", "Gradle", "gradle", "build.gradle.kts"),
            Tool("swift", "Swift", "swift", "Package.swift"),
        )
    }
}
