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
 * Bazel ルールの依存グラフに対する問い合わせを提供します。
 */
class RuleGraph(
    private val index: BazelIndex,
) {
    private val rules: List<BazelRule> = index.rules

    /** ターゲットのラベルから rules 内のインデックス（順番）を返します。同じラベルが複数ある場合は最初のものです。 */
    private val labelIndex: Map<String, Int> = HashMap<String, Int>(rules.size * 2).apply {
        rules.forEachIndexed { i, r -> putIfAbsent(r.label, i) }
    }

    /** 各ターゲットが「直接依存する」ターゲットのインデックス（数値）のリストを保持する */
    private val deps: Array<IntArray> = Array(rules.size) { i ->
        rules[i].needs.mapNotNull { labelIndex[it.label] }.distinct().toIntArray()
    }

    /** 各ターゲットを「直接依存している」ターゲットのインデックス（数値）のリストを保持する */
    private val rdeps: Array<IntArray> = run {
        val onWhich = Array(rules.size) { ArrayList<Int>() }
        // Each rdeps list is built in ascending order of dependent index.
        deps.forEachIndexed { i, ds -> ds.forEach { j -> onWhich[j].add(i) } }
        Array(rules.size) { onWhich[it].toIntArray() }
    }

    /** ソースファイルのパスから、それを含むターゲットを素早く見つけるための辞書（マップ）です。 */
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

    /** 特定のフォルダ（パッケージ）に入っている「すべてのターゲット」を素早く取り出すための辞書です。 */
    private val packageRules: Map<String, List<Int>> =
        rules.indices.groupBy { packageOf(rules[it]) }

    fun index(): BazelIndex = index

    fun findRule(label: String): BazelRule? {
        val key = KeyFormat.normalizeKey(label) ?: return null
        return rules[labelIndex[key] ?: return null]
    }

    // 指定した label を正規化してインデックスを引き、そのターゲットを「直接使っている」ターゲットたち（rdeps）の need のうち、label を指すものを依存元のラベル付きで返します。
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

    // 特定のソースファイルを使っているターゲット群を返す
    fun rulesForSource(path: String): List<BazelRule> =
        sourceOwners[path]?.map { rules[it] } ?: emptyList()

    // 特定のパッケージ内の全ターゲットを返す
    fun rulesInPackage(pkg: String): List<BazelRule> =
        packageRules[pkg]?.map { rules[it] } ?: emptyList()

    /**
     * to から rdeps を BFS で辿って各ターゲットの to までの距離 dist を求め、
     * from から to への依存の道筋を、短いものから最大 limit 件返します。
     * 道筋の総数も countPaths で数えて一緒に返します。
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
                    // 直前のターゲットが r をどの属性で参照しているか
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
     * start から target まで、dist が非負（target に届く）ターゲットだけを通る道筋の数を、
     * スタックを使った DFS とメモ化で数えます。数は CAP で頭打ちにします。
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
     * 変更されたファイルのパスから、直接該当するターゲット、それに依存するすべてのターゲット、
     * そのうちのテストターゲットを求めます。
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
     * PriorityQueue 用の比較器です。
     *
     * 経路の長さと、末尾のターゲットからゴールまでの残り距離（`costs`）の和が小さいパスを優先します。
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
     * base で差がつかない場合に、パス上のラベルを連結した PathNode#key を辞書順（アルファベット順）で比較し、小さい方を優先します。
     */
    private class TieBreakComparator(private val base: Comparator<PathNode>) : Comparator<PathNode> {
        override fun compare(a: PathNode, b: PathNode): Int {
            val c = base.compare(a, b)
            return if (c != 0) c else a.key.compareTo(b.key)
        }
    }

    /**
     * start から graph の辺を BFS で辿り、到達したターゲットのインデックスを訪問順に返します（start 自身を含む）。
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

        // 変更されるとリポジトリ全体に影響するとみなすワークスペース設定ファイル名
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
