/*
 * Turns a project's BUILD files into a BazelIndex in several passes over the same parsed rules.
 * buildIndex reads and parses every build file, gathers the label of each rule, then maps each
 * declared output to the rule that produces it. Only after that does it convert each rule through
 * toBazelRule, which needs the full label set and output map. toBazelRule uses resolveLabel to
 * sort each attribute value into a dependency, an external reference or a source file.
 */
package app.build

import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelNeed
import com.altatix.compiler.bazel.BazelRule
import com.altatix.compiler.bazel.BazelSource
import com.altatix.sourceparser.bazel.BuildRule

/**
 * Builds a [BazelIndex] from the BUILD files of a project read through [ProjectFiles], linking each
 * parsed rule to the rules, outputs and source files it refers to.
 */
object BazelIndexer {

    /** Kind/metadata attributes whose labels are not dependency edges. */
    private val ignoredAttributes = setOf(
        "tags", "visibility", "outs", "args", "copts", "linkopts", "defines", "features", "env",
        "jvm_flags", "javacopts",
    )

    /**
     * Build a [BazelIndex] for the project rooted at [dir] over [files]. At most 2000 build files are
     * read, each up to 256 KiB; a file that cannot be read or parsed adds no rules.
     */
    fun buildIndex(files: ProjectFiles, dir: String): BazelIndex {
        val buildFiles = files.listFiles(dir)
        val buildFileSet = buildFiles.toHashSet()
        // The cap of 2000 applies to the directory and build-file pairs, so packages past that
        // count are never read.
        val buildPackages = BazelBuildFiles.pairDirsWithBuildFiles(buildFiles)
            .take(2000)
        // If a file is unreadable, or runCatching catches a parse failure, the package stays in
        // the list with an empty rule list.
        val rulesPerPackage = buildPackages.map { (pkg, relBuildFile) ->
            val parsed = files.readText(ProjectFiles.join(dir, relBuildFile), 262144L)?.let { content ->
                runCatching { BuildRuleReader.read(SourceParser.parse("starlark", content)) }.getOrNull()
            }.orEmpty()
            Triple(pkg, relBuildFile, parsed)
        }
        // Labels from every package are gathered before any conversion, so a rule can depend on a
        // rule in a package read later and still count as a need.
        val labels = rulesPerPackage.flatMap { (pkg, _, rules) ->
            rules.map { BazelBuildFiles.buildLabel(pkg, it.name) }
        }.toHashSet()
        // putIfAbsent means that when two rules list the same output, the rule read first keeps
        // it.
        val aliases = hashMapOf<String, String>()
        rulesPerPackage.forEach { (pkg, _, rules) ->
            rules.forEach { rule ->
                rule.labels["outs"].orEmpty().forEach { output ->
                    resolveLabel(pkg, output.text)?.let { aliases.putIfAbsent(it, BazelBuildFiles.buildLabel(pkg, rule.name)) }
                }
            }
        }
        val bazelRules = rulesPerPackage.flatMap { (pkg, relBuildFile, rules) ->
            rules.map { rule -> toBazelRule(pkg, relBuildFile, rule, labels, aliases, buildFileSet) }
        }
        val index = BazelIndex(bazelRules, "files")
        return BazelIndexExtras.merge(index, BazelIndexExtras.collect(files, dir))
    }

    private fun toBazelRule(
        pkg: String,
        relBuildFile: String,
        rule: BuildRule,
        labels: Set<String>,
        aliases: Map<String, String>,
        buildFiles: Set<String>,
    ): BazelRule {
        val label = BazelBuildFiles.buildLabel(pkg, rule.name)
        val sources = linkedSetOf<BazelSource>()
        val needs = linkedSetOf<BazelNeed>()
        // Linked sets drop repeated entries while keeping them in the order first seen.
        val externalLabels = linkedSetOf<BazelNeed>()
        rule.labels.forEach { (attr, values) ->
            if (attr in ignoredAttributes) return@forEach
            values.forEach { value ->
                val dep = resolveLabel(pkg, value.text)
                val alias = dep?.let(aliases::get)
                // The order of the branches matters: a self-reference is dropped first, and a real
                // rule label wins over an output alias. When another rule's output is referenced,
                // the need points at the producing rule, and the output label is kept as the third
                // argument.
                when {
                    // Values that don't resolve, such as globs or flags, are kept only when they
                    // start with "@".
                    dep == null -> if (value.text.startsWith("@")) externalLabels.add(BazelNeed(value.text, attr))
                    dep == label -> Unit
                    dep in labels -> needs.add(BazelNeed(dep, attr))
                    alias != null -> if (alias != label) needs.add(BazelNeed(alias, attr, dep))
                    // A label counts as a source only when its path is one of the project's listed
                    // files.
                    KeyFormat.pathOf(dep) in buildFiles -> sources.add(BazelSource(KeyFormat.pathOf(dep), attr))
                }
            }
        }
        // Unlike label attributes, "actual" is linked only when it names a rule known to this
        // index.
        rule.strings["actual"]?.let { actual ->
            resolveLabel(pkg, actual)?.takeIf { it != label && it in labels }?.let { needs.add(BazelNeed(it, "actual")) }
        }
        return BazelRule(
            label = label,
            kind = rule.kind,
            file = relBuildFile,
            line = rule.line,
            sources = sources.toList(),
            needs = needs.toList(),
            outside = externalLabels.toList(),
            outputs = rule.labels["outs"].orEmpty().mapNotNull { resolveLabel(pkg, it.text) },
            tags = rule.labels["tags"].orEmpty().map { it.text },
            visibility = rule.labels["visibility"].orEmpty().map { it.text },
        )
    }

    fun resolveLabel(pkg: String, text: String): String? {
        // Rejects empty text, text with whitespace or '*', and text with a leading '-'.
        if (text.isEmpty() || text.any { it.isWhitespace() || it == '*' } || text.startsWith("-")) return null
        // Any other text is taken as relative to the package, with a leading ':' removed, so
        // ":lib" and "lib" give the same label.
        return if (text.startsWith("@") || text.startsWith("//")) KeyFormat.normalizeKey(text) else BazelBuildFiles.buildLabel(pkg, text.removePrefix(":"))
    }
}
