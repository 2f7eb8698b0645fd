/*
 * Answers Bazel queries for one workspace: a summary, one target's details, which targets own a
 * file, paths between two targets, what a set of changed files affects, and a label search. Each
 * entry point first calls loadIndex for a RuleGraph, then maps graph results into response objects
 * through targetRef. loadIndex checks that a workspace marker file exists and computes a state
 * hash through the panel registry. It keys the cache by root, workspace and that hash, and builds
 * the graph from the stored sync record or, failing that, from the files. Target and test lists
 * are cut to 200 entries, while the counts report the full sizes.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BazelAffectedResponse
import com.altatix.client.response.BazelChangedFileResponse
import com.altatix.client.response.BazelFileResponse
import com.altatix.client.response.BazelKindResponse
import com.altatix.client.response.BazelPathsResponse
import com.altatix.client.response.BazelSourceResponse
import com.altatix.client.response.BazelSummaryResponse
import com.altatix.client.response.BazelTargetRefResponse
import com.altatix.client.response.BazelTargetResponse
import com.altatix.client.response.BazelTargetsResponse
import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelRule
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Builds Bazel responses from a [RuleGraph]. The graph comes from the index
 * stored by the last sync when one can be read, or is built from the
 * workspace files.
 */
class BazelWorkspace(
    private val store: SyncStore,
    private val root: Path,
    private val config: PanelRegistry = PanelRegistry.create(),
) {
    /**
     * The cache name is also the key under which register exposes the report and clear callbacks.
     */
    private val cache = CacheHolder<RuleGraph>("Bazel · targets")

    fun register(registry: ReportRegistry) {
        registry.add(cache.name, cache::report, cache::clear)
    }

    // --- Tool entry points ---

    fun longestMatchingRoot(markers: List<String>, path: String): String? {
        // Each root is the parent folder of a chosen marker, and the empty string stands for the
        // top folder.
        val roots = BazelBuildFiles.pickMarkerPerDir(markers)
            .map { ProjectFiles.parentDir(it) }
        // The empty root matches every path and the longest root wins; with roots "" and "svc",
        // path "svc/a/BUILD" picks "svc", giving "bazel:svc". The trailing slash keeps "svcx/a"
        // from matching "svc".
        val match = roots
            .filter { it.isEmpty() || path.startsWith("$it/") }
            .maxByOrNull { it.length }
            ?: return null
        return encodeWorkspace(match)
    }

    suspend fun summary(
        root: Path,
        markers: List<String>,
        workspace: String,
    ): BazelSummaryResponse {
        val graph = loadIndex(root, markers, workspace)
        val index = graph.index()
        val rules = index.rules
        // Orders kinds by count, highest first, with ties broken by name; java_library=5,
        // cc_library=5, sh_test=2 gives cc_library, java_library, sh_test.
        val kinds = rules.groupingBy { it.kind }
            .eachCount()
            .entries
            .sortedWith(Comparator<Map.Entry<String, Int>> { a, b ->
                val byCount = b.value.compareTo(a.value)
                if (byCount != 0) byCount else a.key.compareTo(b.key)
            })
            .map { BazelKindResponse(kind = it.key, count = it.value) }
        return BazelSummaryResponse(
            workspace = workspace,
            source = index.source,
            partial = index.partial,
            count = rules.size,
            testCount = rules.count { BazelRuleUtils.isTest(it) },
            packageCount = rules.map { BazelRuleUtils.packageOf(it) }.toHashSet().size,
            kinds = kinds,
        )
    }

    suspend fun target(
        root: Path,
        markers: List<String>,
        workspace: String,
        label: String,
    ): BazelTargetResponse {
        val graph = loadIndex(root, markers, workspace)
        // decoded is the workspace folder relative to the root, "" for the top folder, and it is
        // used to turn workspace-relative paths back into root-relative ones.
        val decoded = decodeWorkspace(workspace)
        val rule = graph.findRule(label)
            ?: throw ToolException(
                404,
                "No target $label is known here. Sync to ask Bazel for every target.",
            )
        val files = ProjectFiles(root, markers)
        // Computed once, so the response can cap the listed tests at 200 while testCount keeps the
        // full number.
        val tests = graph.transitiveTestDependents(rule.label)
        val command = BazelRuleUtils.runCommand(rule)
        return BazelTargetResponse(
            project = workspace,
            label = rule.label,
            kind = rule.kind,
            verb = command,
            runTask = runRequest(workspace, command, listOf(rule.label)),
            file = rule.file?.let { ProjectFiles.join(decoded, it) },
            line = rule.line,
            macro = rule.macro,
            tags = rule.tags,
            visibility = rule.visibility,
            testOnly = rule.testOnly,
            flaky = rule.flaky,
            size = rule.size,
            sources = rule.sources.map { source ->
                val path = ProjectFiles.join(decoded, source.path)
                BazelSourceResponse(
                    path = path,
                    attribute = source.attribute,
                    exists = files.exists(path),
                )
            },
            needs = rule.needs.map {
                targetRef(graph, decoded, it.label, it.attribute, it.through)
            },
            outside = rule.outside.map {
                BazelTargetRefResponse(
                    label = it.label,
                    attribute = it.attribute,
                )
            },
            neededBy = graph.incomingNeeds(rule.label).map {
                // neededBy lists direct incoming edges only, while dependents and dependencies
                // below count the whole transitive closure.
                targetRef(graph, decoded, it.label, it.attribute, it.through)
            },
            dependents = graph.transitiveDependents(rule.label).size,
            dependencies = graph.transitiveDependencies(rule.label).size,
            tests = tests.take(200).map { targetRef(graph, decoded, it) },
            testCount = tests.size,
            outputs = rule.outputs,
            source = graph.index().source,
            partial = graph.index().partial,
        )
    }

    suspend fun file(
        root: Path,
        markers: List<String>,
        workspace: String?,
        path: String,
    ): BazelFileResponse {
        // Returned with only the path filled in when no workspace is given and none contains the
        // path, or when the path lies outside the workspace.
        val empty = BazelFileResponse(path = path)
        val w = workspace ?: longestMatchingRoot(markers, path) ?: return empty
        val decoded = decodeWorkspace(w)
        val inWorkspace = relativeTo(decoded, path) ?: return empty
        val graph = loadIndex(root, markers, w)
        // The outcome for this one file drives the change kind, the tests and the affected count
        // in the response.
        val affected = graph.affected(listOf(inWorkspace))
        // affected got exactly one path here; single() throws unless exactly one file entry
        // comes back.
        val changed = affected.files.single()
        val files = ProjectFiles(root, markers)
        // Walks up from the file's folder to the nearest folder holding a build file.
        val buildFile = generateSequence(ProjectFiles.parentDir(inWorkspace)) { parentOrNull(it) }
            .mapNotNull { dir ->
                BazelBuildFiles.buildFileNames
                    .map { ProjectFiles.join(ProjectFiles.join(decoded, dir), it) }
                    .firstOrNull { files.exists(it) }
                    ?.let { dir to it }
            }
            .firstOrNull()
        return BazelFileResponse(
            path = path,
            project = w,
            how = changed.how,
            owners = graph.rulesForSource(inWorkspace).map { rule ->
                val attr = rule.sources.firstOrNull { it.path == inWorkspace }?.attribute
                targetRef(graph, decoded, rule.label, attr)
            },
            pkg = buildFile?.let { "//${it.first}" },
            build = buildFile?.second,
            tests = affected.tests.take(200).map { targetRef(graph, decoded, it) },
            testCount = affected.tests.size,
            affected = affected.targets.size,
            runTests = if (affected.tests.isNotEmpty()) {
                runRequest(w, "test", affected.tests)
            } else null,
            source = graph.index().source,
            partial = graph.index().partial,
        )
    }

    suspend fun paths(
        root: Path,
        markers: List<String>,
        workspace: String,
        from: String,
        to: String,
        maxDepth: Int = 20,
    ): BazelPathsResponse {
        val graph = loadIndex(root, markers, workspace)
        val decoded = decodeWorkspace(workspace)
        // atLeast in the response is set once the reported total reaches 1,000,000.
        val found = graph.findPaths(from, to, maxDepth)
        // Falls back to the raw input when KeyFormat.normalizeKey returns null, so the response
        // echoes what the caller passed.
        val fromLabel = KeyFormat.normalizeKey(from) ?: from
        val toLabel = KeyFormat.normalizeKey(to) ?: to
        return BazelPathsResponse(
            from = fromLabel,
            to = toLabel,
            paths = found.paths.map { path ->
                path.map { targetRef(graph, decoded, it.label, it.attribute) }
            },
            total = found.total,
            atLeast = found.total >= 1_000_000L,
            source = graph.index().source,
            partial = graph.index().partial,
        )
    }

    suspend fun affected(
        root: Path,
        markers: List<String>,
        workspace: String,
        paths: List<String>,
    ): BazelAffectedResponse {
        val graph = loadIndex(root, markers, workspace)
        val decoded = decodeWorkspace(workspace)
        // Paths outside the workspace are dropped without error; workspace "svc" with "svc/a.kt"
        // and "web/b.ts" keeps only "a.kt".
        val inWorkspace = paths.mapNotNull { relativeTo(decoded, it) }
        val affected = graph.affected(inWorkspace)
        return BazelAffectedResponse(
            project = workspace,
            files = affected.files.map {
                // File paths are joined back onto the workspace folder so callers get
                // root-relative paths.
                BazelChangedFileResponse(ProjectFiles.join(decoded, it.path), it.how, it.targets)
            },
            direct = affected.direct.map { targetRef(graph, decoded, it) },
            targets = affected.targets.take(200).map { targetRef(graph, decoded, it) },
            targetCount = affected.targets.size,
            tests = affected.tests.take(200).map { targetRef(graph, decoded, it) },
            testCount = affected.tests.size,
            runTests = if (affected.tests.isNotEmpty()) {
                runRequest(workspace, "test", affected.tests)
            } else null,
            everything = affected.everything,
            source = graph.index().source,
            partial = graph.index().partial,
        )
    }

    suspend fun targets(
        root: Path,
        markers: List<String>,
        workspace: String,
        query: String,
        limit: Int,
    ): BazelTargetsResponse {
        val graph = loadIndex(root, markers, workspace)
        val decoded = decodeWorkspace(workspace)
        // An empty or blank query matches every rule.
        val needle = query.trim().lowercase()
        val matches = graph.index().rules
            .filter { needle.isEmpty() || it.label.lowercase().contains(needle) }
        // sortedBy is stable, so rules with the same score keep index order; the limit is clamped
        // to 1..1000, so 0 still returns one target, while count covers all matches.
        val shown = matches
            .sortedBy { ruleScore(it, needle) }
            .take(limit.coerceIn(1, 1000))
        return BazelTargetsResponse(
            workspace = workspace,
            targets = shown.map { targetRef(graph, decoded, it.label) },
            count = matches.size,
        )
    }

    // --- Loading the graph ---

    /**
     * Returns the rule graph of [workspace]: the index stored by the last sync
     * when it can be read, otherwise one built from the workspace files. The
     * graph is cached under the marker the panel sync returns.
     */
    suspend fun loadIndex(root: Path, markers: List<String>, workspace: String): RuleGraph {
        val decoded = decodeWorkspace(workspace)
        val files = ProjectFiles(root, markers)
        // The first marker name found in the workspace folder becomes the project manifest; with
        // none, a 404 is thrown before any sync or cache work.
        val marker = BazelBuildFiles.workspaceMarkers
            .map { ProjectFiles.join(decoded, it) }
            .firstOrNull { files.exists(it) }
            ?: throw ToolException(404, "No Bazel workspace is at ${decoded.ifEmpty { "the folder's top" }}.")
        val rootKey = root.toString()
        val project = PanelProject(
            id = workspace,
            kind = "bazel",
            name = decoded.substringAfterLast('/'),
            dir = decoded,
            manifest = marker,
        )
        // The state hash is computed on the IO dispatcher and, since it is interruptible,
        // cancelling the coroutine interrupts the blocking work.
        val marker2 = runInterruptible(Dispatchers.IO) {
            runSync(project, files, rootKey, workspace)
        }
        // The hash is part of the cache key, so a changed workspace state leads to a different
        // entry; the builder also runs on the IO dispatcher.
        return cache.load(rootKey, workspace, marker2) {
            runInterruptible(Dispatchers.IO) { resolveIndex(rootKey, workspace, files, decoded) }
        }
    }

    private fun resolveIndex(
        root: String,
        workspace: String,
        files: ProjectFiles,
        decoded: String,
    ): RuleGraph {
        // Reads the record that a sync stored under "index" for this root and workspace.
        val record = store.resolveKey(root, workspace, "index")
        val fromSync = record?.let {
            // A record that fails to parse counts as absent, so the graph is then built from the
            // workspace files instead.
            runCatching { Json.mapper.readValue(it, BazelIndex::class.java) }.getOrNull()
        }
        return RuleGraph(fromSync ?: BazelIndexer.buildIndex(files, decoded))
    }

    /**
     * The hash takes the project, the files, an empty list and this workspace's copied sync
     * record, which is null when none exists.
     */
    private fun runSync(
        project: PanelProject,
        files: ProjectFiles,
        root: String,
        workspace: String,
    ): String = config.stateHash(project, files, emptyList(), store.copyRecords(root)[workspace])

    /**
     * A run configuration for [labels]. Over 40 targets the labels go in a
     * patterns file under [root], passed with `--target_pattern_file`.
     */
    private fun runRequest(
        workspace: String,
        command: String,
        labels: List<String>,
    ): RunConfigurationRequest {
        val decoded = decodeWorkspace(workspace)
        // One label is named in the title, e.g. "bazel test //a:t"; several give "bazel test 3
        // targets".
        val title = if (labels.size == 1) "bazel $command ${labels.single()}"
        else "bazel $command ${labels.size} targets"
        // Up to 40 labels go straight on the command line.
        if (labels.size <= 40) {
            return RunConfigHelper.createRunConfiguration(
                name = title,
                cwd = decoded,
                command = listOf("bazel", command) + labels,
                kind = "bazel",
            )
        }
        val content = labels.joinToString(separator = "\n", postfix = "\n")
        // A name-based UUID of the label text, so the same label list always maps to the same file
        // name.
        val digest = UUID.nameUUIDFromBytes(content.toByteArray(StandardCharsets.UTF_8))
        // root here is the class property, not the root parameter the entry points receive.
        val file: Path = root.resolve("patterns-$digest.txt")
        // The folder is created first so writing the patterns file does not fail on a fresh root.
        Files.createDirectories(root)
        // Writes one label per line, ending in a newline, and replaces any file already at that
        // name.
        Files.writeString(file, content)
        return RunConfigHelper.createRunConfiguration(
            name = title,
            cwd = decoded,
            command = listOf("bazel", command, "--target_pattern_file=$file"),
            kind = "bazel",
        )
    }

    // --- Response helpers ---

    private fun targetRef(
        graph: RuleGraph,
        decoded: String,
        label: String,
        attribute: String? = null,
        through: String? = null,
    ): BazelTargetRefResponse {
        // An unknown label still yields a reference, with kind, file and line left null.
        val rule = graph.findRule(label)
        return BazelTargetRefResponse(
            label = label,
            kind = rule?.kind,
            attribute = attribute,
            through = through,
            file = rule?.file?.let { ProjectFiles.join(decoded, it) },
            line = rule?.line,
        )
    }

    /**
     * Lower scores sort first: an exact match on target name or full label scores 0, a name prefix
     * scores 1, and anything else scores 2; query "core" scores //lib:core 0, //lib:core_test 1
     * and //core/x:y 2.
     */
    private fun ruleScore(rule: BazelRule, query: String): Int {
        if (query.isEmpty()) return 0
        val name = BazelRuleUtils.targetNameOf(rule).lowercase()
        if (name == query) return 0
        if (rule.label.lowercase() == query) return 0
        if (name.startsWith(query)) return 1
        return 2
    }

    /**
     * Returning null for "" ends the upward walk in file after the top folder has been checked.
     */
    private fun parentOrNull(s: String): String? {
        if (s.isEmpty()) return null
        return ProjectFiles.parentDir(s)
    }

    companion object WorkspaceCodec {
        /**
         * The top folder "" encodes as "bazel:." and "svc" as "bazel:svc".
         */
        fun encodeWorkspace(path: String): String = "bazel:" + path.ifEmpty { "." }

        /**
         * Reverses encodeWorkspace; ids without the "bazel:" prefix get a 404.
         */
        fun decodeWorkspace(workspace: String): String {
            if (!workspace.startsWith("bazel:")) {
                throw ToolException(404, "$workspace is not a Bazel workspace.")
            }
            // Splits at the first colon only, so "bazel:a:b" decodes to "a:b".
            val rest = workspace.substringAfter(':')
            return if (rest == ".") "" else rest
        }

        /**
         * With an empty root the path comes back unchanged; root "svc" turns "svc/a.kt" into
         * "a.kt" and gives null for "svc" itself or "web/b.ts".
         */
        fun relativeTo(root: String, path: String): String? = when {
            root.isEmpty() -> path
            path.startsWith("$root/") -> path.removePrefix("$root/")
            else -> null
        }
    }
}
