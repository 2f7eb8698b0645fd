package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelSettings
import com.altatix.compiler.bazel.BazelTarget
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.sourceparser.bazel.ModuleFile
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Bazel sync source: targets from `bazel query`, modules from
 * `bazel mod graph`, with module dependencies linked back to their
 * MODULE.bazel lines.
 */
class BazelPanelSource(
    private val loader: BazelPanelProvider = BazelPanelProvider()
) : ProjectSyncSource {

    override val kinds: Set<String> = setOf("bazel")

    // One-entry cache of the last parsed index, keyed by the identity of the
    // output string and the project root. A null result is cached too.
    private val cache = AtomicReference<CachedIndex?>(null)

    private class CachedIndex(val key: String, val root: Path, val index: BazelIndex?)

    /** Arguments for the `bazel query` target sync. */
    private val queryArgs = listOf(
        "query", "--keep_going", "--noimplicit_deps",
        "--output=xml", "kind(rule, //...)"
    )

    override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> =
        buildList {
            // Only files that exist are watched, in the order of WORKSPACE_FILES.
            for (name in WORKSPACE_FILES) {
                val path = ProjectFiles.join(project.dir, name)
                if (files.exists(path)) add(path)
            }
            addAll(loader.listPackageFiles(project, files))
            // Also watch .bzl files outside the bazel-* output trees, at most 500.
            files.listFiles(project.dir)
                .filter { it.endsWith(".bzl") && !it.split('/').first().startsWith("bazel-") }
                .take(500)
                .forEach { add(ProjectFiles.join(project.dir, it)) }
        }

    override fun createRunConfiguration(
        project: PanelProject,
        files: ProjectFiles
    ): RunConfigurationRequest = RunConfigurationRequest(
        name = "Sync ${project.name}",
        launch = RunLaunch(
            executable = "bazel",
            args = queryArgs
        ),
        cwd = project.dir.ifEmpty { "." },
        kind = "bazel"
    )


    override fun buildSyncNodes(
        project: PanelProject,
        files: ProjectFiles,
        output: String
    ): List<BuildPanelNodeResponse> {
        // With no index and no parsable rule lines, the panel shows nothing.
        val targets = listTargets(project, files, output) ?: return emptyList()
        return loader.targetNodes(project, targets, "sync")
    }

    override fun exportSyncData(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
        detailed: Boolean
    ): Map<String, String> {
        val index = loadIndex(project, files, output) ?: return emptyMap()
        return mapOf("index" to Json.write(index))
    }

    /** Parses the query output into an index and resolves it against the
     *  project's loaded symbols. The last result is cached. */
    fun loadIndex(project: PanelProject, files: ProjectFiles, output: String): BazelIndex? {
        val root = files.root().resolve(project.dir).normalize()
        // Hits compare the output by reference (===), not content, so an equal but separate string
        // is parsed again. The root must also match.
        cache.get()?.let { hit ->
            if (hit.key === output && hit.root == root) return hit.index
        }
        val raw = BazelIndexReader.parseQuery(output, root)
        val index = raw?.let {
            BazelTargetResolver.rewriteAliasedRules(
                it, BazelTargetResolver.collectExecutableRules(files, project.dir)
            )
        }
        // A null index is stored as well, so the same output with no parsable query result is not
        // re-parsed on the next call.
        cache.set(CachedIndex(output, root, index))
        return index
    }

    /** Targets from `file:line:col: kind rule label` lines, distinct by
     *  label and sorted by package; null when there are none. */
    private fun parseQueryOutput(output: String, root: Path): List<BazelTarget>? {
        val rootNorm = root.toAbsolutePath().normalize()
        val targets = output.lineSequence()
            .mapNotNull { parseRuleLine(rootNorm, it) }
            .distinctBy { it.label }
            .toList()
        // Null rather than an empty list, so callers can tell that no rule lines were found.
        if (targets.isEmpty()) return null
        return sortTargets(targets)
    }

    // Keeps only `//` labels after stripping `@@`/`@`; the file is made
    // relative to root only when it lies inside it, and the line only kept then.
    private fun parseRuleLine(root: Path, line: String): BazelTarget? {
        val m = RULE_LINE_PATTERN.matchEntire(line.trim()) ?: return null
        val file = m.groupValues[1]
        val lineNo = m.groupValues[2]
        val kind = m.groupValues[3]
        // `@@//a:b` and `@//a:b` become `//a:b`. `@repo//a:b` becomes `repo//a:b` and is dropped
        // by the next check.
        val label = m.groupValues[4].removePrefix("@@").removePrefix("@")
        if (!label.startsWith("//")) return null
        val pkg = label.removePrefix("//").substringBefore(':')
        // A label with no colon takes the last package segment as its name. For example, `//a/b`
        // gives pkg `a/b` and name `b`.
        val name = label.substringAfter(':', pkg.substringAfterLast('/'))
        // Path.of can throw on a malformed path. That case, like a file outside root, leaves both
        // file and line null.
        val relFile = runCatching { Path.of(file).toAbsolutePath().normalize() }.getOrNull()
            ?.takeIf { it.startsWith(root) }
            ?.let { root.relativize(it).toString().replace('\\', '/') }
        return BazelTarget(
            pkg = pkg,
            name = name,
            kind = kind,
            file = relFile,
            line = if (relFile != null) lineNo.toIntOrNull() else null
        )
    }

    private fun sortTargets(targets: List<BazelTarget>): List<BazelTarget> =
        targets.sortedWith(compareBy({ targetPackageDepth(it) }, { targetPackage(it) }))

    private fun targetPackage(target: BazelTarget): String = target.pkg

    /**
     * Depth is 0 for the root package, 1 for `a` and 2 for `a/b`. Shallower packages sort first.
     * The sort is stable, so targets in one package keep query order.
     */
    private fun targetPackageDepth(target: BazelTarget): Int =
        target.pkg.count { it == '/' } + if (target.pkg.isEmpty()) 0 else 1

    /** Targets from the query index, falling back to rule lines in the
     *  output when no index can be built. */
    fun listTargets(project: PanelProject, files: ProjectFiles, output: String): List<BazelTarget>? {
        loadIndex(project, files, output)?.rules?.let { rules ->
            return rules.map { rule ->
                BazelTarget(
                    pkg = BazelRuleUtils.packageOf(rule),
                    name = BazelRuleUtils.targetNameOf(rule),
                    kind = rule.kind,
                    file = rule.file?.let { ProjectFiles.join(project.dir, it) },
                    line = rule.line,
                    runs = rule.runs
                )
            }
        }
        // This fallback is used only when no index can be built from the output.
        return parseQueryOutput(output, files.root())
    }

    override fun isSupported(exitCode: Int): Boolean =
        exitCode == 3

    override fun getDependencyGraphs(
        project: PanelProject,
        files: ProjectFiles,
        output: String
    ): Map<String, DependencyGraph> {
        val index = loadIndex(project, files, output) ?: return emptyMap()
        // Component 0 is the project; rule ids are 1-based.
        val ids = index.rules.withIndex().associate { (i, rule) -> rule.label to i + 1 }
        // Duplicate needs on one label keep the first one's attribute as scope. Needs whose label
        // is not a rule in the index get no edge.
        val components = listOf(DependencyComponent(project.name, "project")) +
            index.rules.map { rule ->
                DependencyComponent(
                    rule.label,
                    "project",
                    dependencies = rule.needs
                        .distinctBy { it.label }
                        .mapNotNull { need ->
                            ids[need.label]?.let { id -> DependencyEdge(id, scope = need.attribute) }
                        }
                )
            }
        return mapOf("targets" to DependencyGraph(components))
    }

    /** Arguments for the `bazel mod graph` modules sync. */
    private val modGraphArgs = listOf("mod", "graph", "--verbose", "--include_unused", "--output=json")

    override fun createDefaultRunRequest(
        project: PanelProject,
        files: ProjectFiles
    ): RunConfigurationRequest? {
        // A project without MODULE.bazel gets no modules sync.
        if (!files.exists(ProjectFiles.join(project.dir, "MODULE.bazel"))) return null
        // Skip when Bzlmod is turned off in .bazelrc; unreadable settings
        // count as defaults.
        val settings = runCatching {
            // Settings are read from the project directory, not the workspace root.
            BazelRcReader.loadSettings(files.root().resolve(project.dir).normalize())
        }.getOrElse { BazelSettings() }
        if (!isBzlmodEnabled(settings)) return null
        return RunConfigurationRequest(
            name = "Sync ${project.name}: modules",
            launch = RunLaunch(
                executable = "bazel",
                args = modGraphArgs
            ),
            cwd = project.dir.ifEmpty { "." },
            kind = "bazel"
        )
    }

    /** A Dependencies section with one Modules stub for the module graph. */
    override fun getDefaultSyncResult(
        project: PanelProject,
        files: ProjectFiles,
        output: String
    ): Pair<List<BuildPanelNodeResponse>, Map<String, DependencyGraph>> {
        val graph = JsonGraphParser.buildGraph(output)
        // A graph holding only the root module has no dependencies to show, so no section is
        // produced.
        if (graph == null || graph.components.size <= 1) return emptyList<BuildPanelNodeResponse>() to emptyMap()
        // A blank root module name falls back to the project name.
        val projectModule = graph.components[0].name.takeIf { it.isNotBlank() } ?: project.name
        val key = moduleKey(projectModule)
        val stub = BuildPanelNodeResponse(
            id = "modules:$key",
            name = projectModule,
            kind = "configuration",
            description = summarize(graph),
            // Link the Modules stub to the project's MODULE.bazel when it exists.
            file = ProjectFiles.join(project.dir, "MODULE.bazel").takeIf { files.exists(it) },
            group = "sync",
            graphKey = key
        )
        // If createSection returns null, the result is empty, and the graph is not returned
        // either.
        val section = RunConfigHelper.createSection("dependencies", "Dependencies", listOf(stub), group = "sync")
            ?: return emptyList<BuildPanelNodeResponse>() to emptyMap()
        return listOf(section) to mapOf(key to graph)
    }

    /** Module graphs (ids ending in `|modules`) link each dependency to its
     *  line in MODULE.bazel via `declaredAt`; other graphs are built plainly. */
    override fun buildGraphNodes(
        project: PanelProject,
        files: ProjectFiles,
        targetId: String,
        graph: DependencyGraph
    ): List<BuildPanelNodeResponse> {
        // This suffix is the one moduleKey appends.
        if (!targetId.endsWith("|modules")) {
            return DependencyTrees.buildTrees(graph, targetId)
        }
        val modulePath = ProjectFiles.join(project.dir, "MODULE.bazel")
        // Reads at most 262144 bytes. A null read leaves every leaf without a location.
        val src = files.readText(modulePath, 262144L)
        // Parse failures degrade to location-less leaves rather than nothing.
        val deps = src?.let {
            runCatching { ModuleFile.parse(SourceParser.parse("starlark", it)).deps }.getOrNull()
        }.orEmpty()
        // If a module name is declared twice, the later line wins.
        val declared = deps.associate { it.name to it.line }
        val resolve: (String) -> DependencyTrees.Declared? = { name ->
            declared[name]?.let { line -> DependencyTrees.Declared(modulePath, line) }
        }
        return DependencyTrees.buildTrees(graph, targetId, lookup = resolve)
    }

    /**
     * The last `--enable_bzlmod` style flag for a `mod` command wins;
     * Bzlmod counts as enabled when no such flag is set.
     */
    fun isBzlmodEnabled(settings: BazelSettings): Boolean {
        val modCommands = BazelArgs.commandSections("mod").toSet()
        // Values outside both flag sets, such as `--enable_bzlmod=maybe`, are ignored rather than
        // treated as a setting.
        val explicit = settings.always.lastOrNull { option ->
            option.command in modCommands &&
                (option.text in enableBzlmodFlags || option.text in disableBzlmodFlags)
        } ?: return true
        return explicit.text in enableBzlmodFlags
    }

    fun summarize(g: DependencyGraph): String {
        val modules = DependencyTrees.countLibraries(g)
        val moved = DependencyTrees.countMoved(g)
        // Example: 3 libraries with 1 moved gives "3 modules · 1 moved". A count of 1 uses the
        // singular, and the moved part is omitted at 0.
        return listOfNotNull(if (modules == 1) "1 module" else "$modules modules", if (moved > 0) "$moved moved" else null).joinToString(" · ")
    }

    companion object {
        /** Id of the modules graph for a project module. */
        fun moduleKey(m: String): String {
            return "$m|modules"
        }

        private val enableBzlmodFlags = setOf(
            "--enable_bzlmod",
            "--enable_bzlmod=true",
            "--enable_bzlmod=1",
            "--enable_bzlmod=yes"
        )
        private val disableBzlmodFlags = setOf(
            "--noenable_bzlmod",
            "--enable_bzlmod=false",
            "--enable_bzlmod=0",
            "--enable_bzlmod=no"
        )
        private val RULE_LINE_PATTERN = Regex("""^(.+):(\d+):\d+: (\S+) rule (\S+)$""")
        private val WORKSPACE_FILES = listOf(
            "MODULE.bazel",
            "WORKSPACE.bazel",
            "WORKSPACE",
            "REPO.bazel",
            ".bazelversion",
            ".bazelrc"
        )
    }
}
