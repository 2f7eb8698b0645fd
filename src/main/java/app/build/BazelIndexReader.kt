/*
 * Turns the text printed by a Bazel XML query into a BazelIndex of rules. parseQuery drops any
 * text before the first '<' and streams the XML with a StAX reader. For each rule element it fills
 * a RuleEntry with labels, inputs, outputs, tags, visibility and a few scalar attributes. It then
 * keeps the first entry per rule name and maps each output to the rule that declares it.
 * toBazelRule uses that map to sort each label into deps, sources or external deps, and the
 * resulting rules are ordered by package depth, then package.
 */
package app.build

import com.altatix.compiler.bazel.BazelIndex
import com.altatix.compiler.bazel.BazelNeed
import com.altatix.compiler.bazel.BazelRule
import com.altatix.compiler.bazel.BazelSource
import java.io.StringReader
import java.nio.file.Path
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * Builds a [BazelIndex] from the XML emitted by `bazel query --output=xml`.
 * Text printed before the first `<` is skipped.
 */
object BazelIndexReader {

    /**
     * The last two colon-separated parts are taken as line and column, and the rest is rejoined
     * with ':' so a path that itself holds colons survives. For example, "/ws/a/BUILD:12:5" with
     * root /ws gives ("a/BUILD", 12). The result is a null pair when there are fewer than three
     * parts, the path is invalid, or no root contains it. The line is null when it is not numeric.
     */
    private fun locateRule(location: String, roots: List<Path>): Pair<String?, Int?> {
        // Expected form: path:line:column
        val parts = location.split(':')
        if (parts.size < 3) return null to null
        val file = runCatching {
            Path.of(parts.dropLast(2).joinToString(":")).toAbsolutePath().normalize()
        }.getOrElse { return null to null }
        // Roots are tried in list order, and the first one that is a prefix of the file wins.
        val root = roots.firstOrNull { file.startsWith(it) } ?: return null to null
        // Backslashes become '/', so the relative path has the same form on every OS.
        return root.relativize(file).toString().replace('\\', '/') to
            parts[parts.size - 2].toIntOrNull()
    }

    /**
     * With DTD support and external entities off, the reader does not resolve a DOCTYPE or entity
     * references found in the query text.
     */
    private val xmlFactory: XMLInputFactory = XMLInputFactory.newFactory().apply {
        setProperty(XMLInputFactory.SUPPORT_DTD, false)
        setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
    }

    /**
     * A mutable collector that is filled only while the stream reader is inside one rule element;
     * name already holds the normalized rule key.
     */
    private class RuleEntry(
        val name: String,
        val kind: String,
        val location: String,
    ) {
        /**
         * Entries are kept in document order and may repeat; visibility labels go to their own
         * list, not here.
         */
        val labels: MutableList<Pair<String, String>> = mutableListOf()  // label → attr
        val ruleInputs: MutableList<String> = mutableListOf()
        val ruleOutputs: MutableList<String> = mutableListOf()
        val tags: MutableList<String> = mutableListOf()
        val visibility: MutableList<String> = mutableListOf()
        var generatorFunction: String? = null
        var size: String? = null
        var testOnly: Boolean = false
        var flaky: Boolean = false

        /**
         * The branch order decides ties: a self-reference is dropped first, and a key that is both
         * a rule name and another rule's output resolves to the rule. The LinkedHashSets keep the
         * first-seen order.
         */
        fun toBazelRule(
            allRuleNames: Set<String>,
            outputOwner: Map<String, String>,
            roots: List<Path>,
        ): BazelRule {
            val sources = LinkedHashSet<BazelSource>()
            val deps = LinkedHashSet<BazelNeed>()
            val externalDeps = LinkedHashSet<BazelNeed>()
            for ((label, attr) in labels) {
                val key = KeyFormat.normalizeKey(label)
                val owner = key?.let { outputOwner[it] }
                if (key == null) {
                    // Not a normalizable label — kept as an external dependency.
                    externalDeps.add(BazelNeed(label, attr))
                } else if (key == name) {
                    // self-reference — skipped
                } else if (allRuleNames.contains(key)) {
                    // Example: label "//lib:util" under attr "deps", where //lib:util is an
                    // indexed rule, becomes a direct dependency tagged "deps".
                    deps.add(BazelNeed(key, attr))
                } else if (owner != null) {
                    // Output file of another indexed rule: depend on that rule
                    // instead of pointing at the file.
                    if (owner != name) deps.add(BazelNeed(owner, attr, key))
                } else {
                    // Any normalizable key that is neither a rule nor a known output is treated as
                    // a source file.
                    sources.add(BazelSource(KeyFormat.pathOf(key), attr))
                }
            }
            // Rule inputs naming other indexed rules that no label attribute
            // already covers become "select" deps.
            val labelKeys = labels.mapNotNullTo(HashSet()) { KeyFormat.normalizeKey(it.first) }
            // labelKeys holds keys from every label attribute, so an input already reached through
            // any attribute is not added again as "select".
            for (input in ruleInputs) {
                val key = KeyFormat.normalizeKey(input) ?: continue
                if (allRuleNames.contains(key) && key != name && key !in labelKeys) {
                    deps.add(BazelNeed(key, "select"))
                }
            }
            // When the location attribute is missing, it is the empty string, which yields a null
            // file and line.
            val (buildFile, buildLine) = locateRule(location, roots)
            return BazelRule(
                label = name,
                kind = kind,
                file = buildFile,
                line = buildLine,
                macro = generatorFunction?.takeIf { it.isNotEmpty() && it != kind },
                sources = sources.toList(),
                needs = deps.toList(),
                outside = externalDeps.toList(),
                outputs = ruleOutputs.distinct(),
                tags = tags.distinct(),
                visibility = visibility.distinct(),
                testOnly = testOnly,
                flaky = flaky,
                size = size,
            )
        }
    }

    /**
     * Returns null when the text has no '<', contains no "<query" anywhere, or yields no rule with
     * a normalizable name.
     */
    fun parseQuery(query: String, path: Path): BazelIndex? {
        // Skip anything printed before the XML document.
        val start = query.indexOf('<').takeIf { it >= 0 } ?: return null
        if (!query.contains("<query")) return null
        val xml = query.substring(start)

        // Cover both the absolute and the real (symlink-resolved) spelling of
        // the root when locating BUILD files.
        val roots = listOfNotNull(
            path.toAbsolutePath().normalize(),
            runCatching { path.toRealPath() }.getOrNull(),
        ).distinct()

        // Entries are appended in document order, and that order later decides which duplicate
        // name and which output owner wins.
        val entries = mutableListOf<RuleEntry>()
        // Parse errors are swallowed; entries read so far are kept.
        runCatching {
            val reader = xmlFactory.createXMLStreamReader(StringReader(xml))
            try {
                var current: RuleEntry? = null
                // current rule attribute depth: 0 = rule elt, 1 = attr elt,
                // 2+ = nested (inside list etc.)
                var attrDepth = 0
                var currentAttrName: String? = null
                while (reader.hasNext()) {
                    when (reader.next()) {
                        XMLStreamConstants.START_ELEMENT -> {
                            val name = reader.localName
                            // Each rule element resets the attribute state. If its name does not
                            // normalize, current becomes null and its children are ignored until
                            // the next rule.
                            if (name == "rule") {
                                attrDepth = 0
                                currentAttrName = null
                                val ruleName = KeyFormat.normalizeKey(reader.getAttributeValue(null, "name") ?: "")
                                current = if (ruleName != null) {
                                    RuleEntry(
                                        name = ruleName,
                                        kind = reader.getAttributeValue(null, "class") ?: "",
                                        location = reader.getAttributeValue(null, "location") ?: "",
                                    ).also(entries::add)
                                } else {
                                    null
                                }
                                continue
                            }
                            // The depth is raised before the null check on current, so END_ELEMENT
                            // decrements stay balanced even for skipped rules and the enclosing
                            // query element.
                            attrDepth++
                            val r = current ?: continue
                            val attrName = reader.getAttributeValue(null, "name")
                            val attrValue = reader.getAttributeValue(null, "value")
                            // Track attribute name on attribute-elt only; nested
                            // <string> inside a list belongs to the parent attr.
                            if (attrDepth == 1) {
                                // rule-output and rule-input elements carry their label in the
                                // name attribute, not in value. An output whose name does not
                                // normalize is dropped.
                                currentAttrName = attrName
                                when (name) {
                                    "rule-output" ->
                                        attrName?.let { KeyFormat.normalizeKey(it)?.let(r.ruleOutputs::add) }
                                    "rule-input" ->
                                        attrName?.let(r.ruleInputs::add)
                                    "string" -> when (attrName) {
                                        "generator_function" -> r.generatorFunction = attrValue
                                        "size" -> r.size = attrValue
                                    }
                                    "boolean" -> when (attrName) {
                                        "testonly" -> r.testOnly = attrValue == "true"
                                        "flaky" -> r.flaky = attrValue == "true"
                                    }
                                    // "tags" list is handled inside the inner-list branch.
                                }
                            }
                            // Nested elements inherit the name of their depth-1 parent. When that
                            // parent has no name attribute, its children are skipped.
                            val ctx = currentAttrName ?: continue
                            when {
                                // Labels count both at depth 1 (a single-label attribute) and
                                // nested in lists. For example, <list name="deps"><label
                                // value="//x:y"/></list> records ("//x:y", "deps").
                                name == "label" && attrValue != null ->
                                    if (ctx == "visibility") r.visibility.add(attrValue)
                                    else r.labels.add(attrValue to ctx)
                                // Tags are only taken from strings nested inside the "tags" list,
                                // never from a depth-1 string.
                                name == "string" && attrDepth > 1 && ctx == "tags" && attrValue != null ->
                                    r.tags.add(attrValue)
                            }
                        }
                        XMLStreamConstants.END_ELEMENT -> {
                            if (reader.localName == "rule") {
                                current = null
                                attrDepth = 0
                            } else {
                                // Leaving a depth-1 attribute clears its name, so later siblings
                                // do not inherit it.
                                if (attrDepth == 1) currentAttrName = null
                                if (attrDepth > 0) attrDepth--
                            }
                        }
                        // Other events are ignored.
                        else -> {}
                    }
                }
            } finally {
                reader.close()
            }
        }

        // Reached also after a parse error, as long as at least one rule was read before it.
        if (entries.isEmpty()) return null

        // Keep the first entry for each rule name.
        val unique = entries.distinctBy { it.name }
        val allRuleNames = unique.mapTo(HashSet()) { it.name }
        val outputOwner = HashMap<String, String>()
        // putIfAbsent lets the first rule in document order own an output that several rules list.
        for (entry in unique) for (o in entry.ruleOutputs) outputOwner.putIfAbsent(o, entry.name)
        val rules = unique.map { it.toBazelRule(allRuleNames, outputOwner, roots) }
        return BazelIndex(sortRules(rules))
    }

    /** Sorts rules by package depth, then by package. */
    private fun sortRules(rules: List<BazelRule>): List<BazelRule> =
        rules.sortedWith(compareBy({ depthKey(it) }, { packageKey(it) }))

    /**
     * Depth counts path segments of the package string: "" gives 0, "a" gives 1 and "a/b" gives 2,
     * so root-package rules sort first.
     */
    private fun depthKey(rule: BazelRule): Int {
        val pkg = BazelRuleUtils.packageOf(rule)
        return pkg.count { it == '/' } + if (pkg.isEmpty()) 0 else 1
    }

    /**
     * The second sort key orders rules of equal depth alphabetically by package; rules in the same
     * package keep their input order, since sortedWith is stable.
     */
    private fun packageKey(rule: BazelRule): String = BazelRuleUtils.packageOf(rule)
}
