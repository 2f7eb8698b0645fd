package app.build

import app.build.BazelRuleUtils.isTest
import app.build.BazelRuleUtils.packageOf
import com.altatix.compiler.bazel.BazelAffected
import com.altatix.compiler.bazel.BazelChangedFile
import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelNeed
import com.altatix.compiler.bazel.BazelPaths
import com.altatix.compiler.bazel.BazelRule
import com.altatix.compiler.bazel.BazelStep
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.PriorityQueue

/**
 * Queries over the dependency graph of Bazel rules.
 */
class RuleGraph(
    private val index: BazelIndex,
) {
    private val rules: List<BazelRule> = index.rules

    /** A target's label to its index in rules; where a label occurs more than once, the first. */
    private val labelIndex: Map<String, Int> = HashMap<String, Int>(rules.size * 2).apply {
        rules.forEachIndexed { i, r -> putIfAbsent(r.label, i) }
    }

    /** For each target, the indices of the targets it depends on directly. */
    private val deps: Array<IntArray> = Array(rules.size) { i ->
        rules[i].needs.mapNotNull { labelIndex[it.label] }.distinct().toIntArray()
    }

    /** For each target, the indices of the targets that depend on it directly. */
    private val rdeps: Array<IntArray> = run {
        val onWhich = Array(rules.size) { ArrayList<Int>() }
        // Each rdeps list is built in ascending order of dependent index.
        deps.forEachIndexed { i, ds -> ds.forEach { j -> onWhich[j].add(i) } }
        Array(rules.size) { onWhich[it].toIntArray() }
    }

    /** A source file's path to the targets that list it. */
    private val sourceOwners: Map<String, IntArray> = run {
        val m = HashMap<String, MutableList<Int>>()
        rules.forEachIndexed { i, r ->
            r.sources.forEach { s ->
                val list = m.getOrPut(s.path) { mutableListOf() }
                // Rules are visited in ascending index order, so checking only the last entry
                // stops one rule from being added twice for the same path.
                if (list.lastOrNull() != i) list.add(i)
            }
        }
        m.mapValues { it.value.toIntArray() }
    }

    /** A folder (package) to all the targets in it. */
    private val packageRules: Map<String, List<Int>> =
        rules.indices.groupBy { packageOf(rules[it]) }

    fun index(): BazelIndex = index

    fun findRule(label: String): BazelRule? {
        val key = KeyFormat.normalizeKey(label) ?: return null
        return rules[labelIndex[key] ?: return null]
    }

    // The needs of the direct dependents (rdeps) of the normalized label that point at it, each with the dependent's label.
    fun incomingNeeds(label: String): List<BazelNeed> {
        val key = KeyFormat.normalizeKey(label) ?: return emptyList()
        val i = labelIndex[key] ?: return emptyList()
        return rdeps[i].flatMap { dependent ->
            rules[dependent].needs
                .filter { it.label == key }
                .map { need -> BazelNeed(rules[dependent].label, need.attribute, need.through) }
        }
    }

    fun transitiveDependents(label: String): List<String> {
        val root = KeyFormat.normalizeKey(label)?.let { labelIndex[it] } ?: return emptyList()
        return closure(listOf(root), rdeps).filter { it != root }.map { rules[it].label }
    }

    fun transitiveDependencies(label: String): List<String> {
        val root = KeyFormat.normalizeKey(label)?.let { labelIndex[it] } ?: return emptyList()
        return closure(listOf(root), deps).filter { it != root }.map { rules[it].label }
    }

    fun transitiveTestDependents(label: String): List<String> {
        val root = KeyFormat.normalizeKey(label)?.let { labelIndex[it] } ?: return emptyList()
        // Unlike the other transitive queries, the root itself is kept if it is a test.
        return closure(listOf(root), rdeps).filter { isTest(rules[it]) }.map { rules[it].label }
    }

    // The targets that list the source file.
    fun rulesForSource(path: String): List<BazelRule> =
        sourceOwners[path]?.map { rules[it] } ?: emptyList()

    // All the targets in the package.
    fun rulesInPackage(pkg: String): List<BazelRule> =
        packageRules[pkg]?.map { rules[it] } ?: emptyList()

    /**
     * Finds each target's distance dist to `to` by a BFS over rdeps from `to`, and returns
     * the dependency paths from `from` to `to`, shortest first, at most limit of them,
     * with the number of all paths, counted by countPaths.
     */
    fun findPaths(from: String, to: String, limit: Int): BazelPaths {
        val fromIdx = KeyFormat.normalizeKey(from)?.let { labelIndex[it] } ?: return noPaths
        val toIdx = KeyFormat.normalizeKey(to)?.let { labelIndex[it] } ?: return noPaths
        // dist[x] is the number of dependency edges from x to the target, or -1 if x cannot reach
        // it.
        val dist = IntArray(rules.size) { -1 }
        val queue = ArrayDeque<Int>()
        dist[toIdx] = 0
        queue.add(toIdx)
        while (queue.isNotEmpty()) {
            val u = queue.poll()
            for (w in rdeps[u]) {
                if (dist[w] < 0) {
                    dist[w] = dist[u] + 1
                    queue.add(w)
                }
            }
        }
        if (dist[fromIdx] < 0) return noPaths
        val total = countPaths(fromIdx, toIdx, dist)
        val found = ArrayList<List<BazelStep>>()
        val open = PriorityQueue(TieBreakComparator(CostComparator(dist)))
        open.add(PathNode(listOf(fromIdx), rules[fromIdx].label))
        // If limit is 0 or less, no paths are listed, but the total is still counted.
        while (open.isNotEmpty() && found.size < limit) {
            val node = open.poll()
            val last = node.path.last()
            if (last == toIdx) {
                found.add(node.path.mapIndexed { i, r ->
                    // The attribute by which the previous target names r.
                    val attribute = if (i != 0) {
                        // Uses the first need whose label matches. The first step of a path has no
                        // attribute.
                        rules[node.path[i - 1]].needs.firstOrNull { it.label == rules[r].label }?.attribute
                    } else {
                        null
                    }
                    BazelStep(rules[r].label, attribute)
                })
                // A path that has reached the goal is not extended any further.
                continue
            }
            for (w in deps[last]) {
                // dist[w] < 0 means w cannot reach the goal, so that branch is pruned. A w already
                // in the path is skipped, so paths never repeat a target.
                if (dist[w] >= 0 && w !in node.path) {
                    // Labels are joined with NUL, which sorts below every other character, so keys
                    // compare label by label.
                    open.add(PathNode(node.path + w, node.key + "\u0000" + rules[w].label))
                }
            }
        }
        return BazelPaths(found, total)
    }

    /**
     * Counts the paths from start to target through targets whose dist is not negative (they reach
     * target), by a DFS on a stack with memoization. The count stops at CAP.
     */
    private fun countPaths(start: Int, target: Int, dist: IntArray): Long {
        val memo = HashMap<Int, Long>()
        memo[target] = 1L
        val idx = HashMap<Int, Int>()
        val stack = ArrayDeque<Int>().apply { push(start) }
        val onStack = HashSet<Int>().apply { add(start) }
        while (stack.isNotEmpty()) {
            val u = stack.peek()
            val ds = deps[u]
            val i0 = idx[u] ?: 0
            var pushed = -1
            var i = i0
            while (i < ds.size) {
                val w = ds[i++]
                // A dependency already on the stack closes a cycle, so it is skipped here to keep
                // the walk finite; at the sum below it counts as 0 paths.
                if (dist[w] >= 0 && w !in memo && w !in onStack) { pushed = w; break }
            }
            // Saves where the scan of u's dependencies stopped, so when u is peeked again it
            // resumes there and each edge is tried once.
            idx[u] = i
            if (pushed >= 0) { stack.push(pushed); onStack.add(pushed); continue }
            if (u !in memo) {
                var sum = 0L
                // The sum is clamped at CAP so it cannot overflow; for example, two dependencies
                // with 600000 paths each give 1000000, not 1200000.
                for (w in ds) if (dist[w] >= 0) sum = minOf(CAP, sum + (memo[w] ?: 0L))
                memo[u] = sum
            }
            stack.pop(); onStack.remove(u)
        }
        return memo[start] ?: 0L
    }

    /**
     * From the changed files' paths: the targets they touch directly, all the targets that depend
     * on those, and the tests among them.
     */
    fun affected(changedFiles: List<String>): BazelAffected {
        val files = changedFiles.distinct().map { path ->
            val name = path.substringAfterLast('/')
            if (name in workspaceFiles || name.endsWith(".bzl") || name.endsWith(".bazelrc")) {
                // These changes add no targets of their own. They only set the everything flag.
                BazelChangedFile(path, "everything")
            } else if (name in BazelBuildFiles.buildFileNames) {
                // The package is the BUILD file's directory, or an empty string at the top level.
                BazelChangedFile(path, "package", rulesInPackage(path.substringBeforeLast('/', "")).map { it.label })
            } else {
                val labels = rulesForSource(path).map { it.label }
                if (labels.isEmpty()) BazelChangedFile(path, "unlisted") else BazelChangedFile(path, "source", labels)
            }
        }
        val targets = files.flatMap { it.targets }.distinct()
        val impacted = closure(targets.mapNotNull { labelIndex[it] }, rdeps)
        val impactedLabels = impacted.map { rules[it].label }
        val tests = impacted.filter { isTest(rules[it]) }.map { rules[it].label }
        val everything = files.any { it.how == "everything" }
        return BazelAffected(files, targets, impactedLabels, tests, everything)
    }

    private class PathNode(val path: List<Int>, val key: String)

    /**
     * The PriorityQueue's comparator.
     *
     * The path whose length plus its last target's remaining distance to the goal (`costs`) is smaller comes first.
     */
    private class CostComparator(private val costs: IntArray) : Comparator<PathNode> {
        override fun compare(a: PathNode, b: PathNode): Int {
            // The path size plus the exact remaining distance from the BFS means paths come out
            // shortest first; for example, [a, b] with dist[b] = 2 costs 4.
            val ca = a.path.size + costs[a.path.last()]
            val cb = b.path.size + costs[b.path.last()]
            return ca.compareTo(cb)
        }
    }

    /**
     * Where base finds no difference, the smaller PathNode#key (the path's labels joined) in lexicographic order comes first.
     */
    private class TieBreakComparator(private val base: Comparator<PathNode>) : Comparator<PathNode> {
        override fun compare(a: PathNode, b: PathNode): Int {
            val c = base.compare(a, b)
            return if (c != 0) c else a.key.compareTo(b.key)
        }
    }

    /**
     * The indices of the targets a BFS over graph's edges reaches from start, in visiting order (start included).
     */
    private fun closure(start: List<Int>, graph: Array<IntArray>): List<Int> {
        val visited = BooleanArray(rules.size)
        val q = ArrayDeque<Int>()
        // Duplicate start indices are queued only once.
        start.forEach { if (!visited[it]) { visited[it] = true; q.add(it) } }
        val out = ArrayList<Int>()
        while (q.isNotEmpty()) {
            val u = q.poll()
            out.add(u)
            graph[u].forEach { if (!visited[it]) { visited[it] = true; q.add(it) } }
        }
        return out
    }

    companion object {
        private const val CAP = 1000000L

        private val noPaths = BazelPaths(emptyList(), 0L)

        // The workspace's settings files; a change to one counts as touching the whole repository.
        private val workspaceFiles = setOf(
            "MODULE.bazel",
            "MODULE.bazel.lock",
            "WORKSPACE",
            "WORKSPACE.bazel",
            "WORKSPACE.bzlmod",
            "REPO.bazel",
            ".bazelversion",
            ".bazelignore",
        )
    }
}
