package app.build

import com.altatix.sourceparser.bazel.BuildRule

/** Reads the rule calls of a Starlark file parsed by [SourceParser]. */
object BuildRuleReader {
    /** Every top-level call with a string `name` argument, in file order. */
    fun read(tree: SyntaxTree): List<BuildRule> = tree.rootNode().children().mapNotNull { statement ->
        val call = statement.children().singleOrNull()?.takeIf { statement.type() == "expression_statement" && it.type() == "call" }
            ?: return@mapNotNull null
        val labels = linkedMapOf<String, List<BuildRule.Value>>()
        val strings = linkedMapOf<String, String>()
        for ((key, value) in keywordArguments(tree, call)) {
            when (value.type()) {
                "list", "binary_operator" -> labels[key] = listStrings(tree, value).map { BuildRule.Value(it) }
                "string", "concatenated_string" -> strings[key] = stringValue(tree, value)
                "true", "false" -> strings[key] = tree.text(value)
            }
        }
        val name = strings["name"] ?: return@mapNotNull null
        BuildRule(name, tree.text(call.childByFieldName("function")!!), call.startRow(), labels, strings)
    }

    /** The `key = value` arguments of [call], by key. */
    internal fun keywordArguments(tree: SyntaxTree, call: SyntaxNode): Map<String, SyntaxNode> =
        call.childByFieldName("arguments")?.children().orEmpty()
            .filter { it.type() == "keyword_argument" }
            .mapNotNull { arg -> arg.childByFieldName("value")?.let { tree.text(arg.childByFieldName("name")!!) to it } }
            .toMap()

    /** The string literals of a list, or of lists joined with `+`; other parts such as glob() add none. */
    private fun listStrings(tree: SyntaxTree, node: SyntaxNode): List<String> = when (node.type()) {
        "list" -> node.children().filter { it.type() == "string" }.map { stringValue(tree, it) }
        "binary_operator" -> node.children().flatMap { listStrings(tree, it) }
        else -> emptyList()
    }

    /** A string literal's content, without quotes. */
    private fun stringValue(tree: SyntaxTree, node: SyntaxNode): String =
        node.descendants().filter { it.type() == "string_content" }.joinToString("") { tree.text(it) }
}
