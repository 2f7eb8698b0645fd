/*
 * Works out which Bazel targets can be run or tested, and writes that kind into each rule's runs
 * field. collectExecutableRules scans a directory's .bzl files for names of rules that mention
 * executable. rewriteAliasedRules maps each label to its rule kind and alias target and passes
 * them to resolveTargetKinds. That function follows alias chains through a shared cache and
 * classifies rule classes by name suffix.
 */
package app.build

import com.altatix.compiler.bazel.BazelIndex

internal object BazelTargetResolver {

    fun collectExecutableRules(files: ProjectFiles, dir: String): Set<String> {
        return collectSequence(files, dir)
            .take(2000)
            .mapNotNull { sourceText(files, dir, it) }
            .filter { isExecutableRule(it) }
            .flatMap { parseExecutableRules(it) }
            .toSet()
    }

    private fun parseExecutableRules(s: String): Iterable<String> =
        runCatching { SymbolCollector.collect(SourceParser.parse("starlark", s)) }.getOrNull() ?: emptySet()

    private fun collectSequence(files: ProjectFiles, dir: String) =
        files.listFiles(dir).asSequence().filter { isStarlarkFile(it) }

    private fun isStarlarkFile(path: String) = path.endsWith(".bzl") && BazelBuildFiles.isVisiblePath(path)

    private fun sourceText(files: ProjectFiles, dir: String, name: String) =
        files.readText(ProjectFiles.join(dir, name), 256L * 1024)

    private fun isExecutableRule(s: String): Boolean = "executable" in s

    fun resolveTargetKinds(
        kinds: Map<String, String>,
        aliasTargets: Map<String, String>,
        executableRules: Set<String>
    ): Map<String, String> {
        val aliasCache = HashMap<String, String>()
        return buildMap {
            for ((label, ruleKind) in kinds) {
                // An alias takes the kind of whatever its chain ends at, so an alias of a cc_test
                // is recorded as "test".
                val kind = if (ruleKind == "alias") {
                    resolveAliasKind(aliasCache, kinds, aliasTargets, executableRules, label)
                } else {
                    inferRuleKind(kinds, executableRules, label)
                }
                if (kind == "build") continue
                // Rules that are themselves tests or binaries keep their own kind.
                val ruleClass = ruleKind.substringAfterLast('.')
                if (ruleClass.endsWith("_test") || ruleClass == "test_suite" || ruleClass.endsWith("_binary")) continue
                put(label, kind)
            }
        }
    }

    private fun inferRuleKind(
        kinds: Map<String, String>,
        executableRules: Set<String>,
        label: String
    ) = when (val ruleKind = kinds[label]?.substringAfterLast('.')) {
        // A label with no known rule, such as a dangling alias target, is treated as build-only.
        null -> "build"
        else -> {
            when {
                ruleKind.endsWith("_test") || ruleKind == "test_suite" -> "test"
                // A rule class listed in executableRules counts as runnable like a *_binary.
                ruleKind.endsWith("_binary") || ruleKind in executableRules -> "run"
                else -> "build"
            }
        }
    }

    private fun resolveAliasKind(
        aliasCache: MutableMap<String, String>,
        kinds: Map<String, String>,
        aliasTargets: Map<String, String>,
        executableRules: Set<String>,
        label: String
    ): String {
        aliasCache[label]?.let { return it }
        val chain = mutableListOf<String>()
        var current = label
        // Follow the alias chain until a non-alias, a cycle or an already resolved label.
        while (kinds[current] == "alias" && current !in chain && current !in aliasCache) {
            chain += current
            val actual = aliasTargets[current] ?: break
            current = actual
        }
        // A cycle or a missing actual leaves current in chain, so the whole chain resolves to
        // "build". For example, a→b→a gives build, while a→b→c with c a cc_binary gives run for
        // both a and b.
        val kind = aliasCache[current] ?: if (current !in chain && kinds[current] != "alias") {
            inferRuleKind(kinds, executableRules, current)
        } else {
            "build"
        }
        // Caching every hop lets later aliases that join this chain stop at the first label
        // already resolved.
        for (item in chain) aliasCache[item] = kind
        return kind
    }

    fun rewriteAliasedRules(index: BazelIndex, executableRules: Set<String>): BazelIndex {
        // An alias's target is its first dependency on the actual attribute, and rules without one
        // are left out.
        val aliasTargets = index.rules.mapNotNull { r ->
            r.needs.firstOrNull { it.attribute == "actual" }?.let { r.label to it.label }
        }.toMap()
        val kinds = index.rules.associate { r -> r.label to r.kind }
        val resolved = resolveTargetKinds(kinds, aliasTargets, executableRules)
        // When nothing resolves, the original index is returned without copying.
        if (resolved.isEmpty()) return index
        return index.copy(rules = index.rules.map { r ->
            resolved[r.label]?.let { r.copy(runs = it) } ?: r
        })
    }
}
