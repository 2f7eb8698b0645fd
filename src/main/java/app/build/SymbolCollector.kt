package app.build

/** Reads the rule classes that a .bzl file defines. */
object SymbolCollector {
    /** The names bound at top level to `rule(..., executable = True)`. */
    fun collect(tree: SyntaxTree): Set<String> = tree.rootNode().children()
        .filter { it.type() == "expression_statement" }
        .mapNotNull { it.children().singleOrNull()?.takeIf { node -> node.type() == "assignment" } }
        .filter { assignment ->
            val call = assignment.childByFieldName("right")?.takeIf { it.type() == "call" }
            call != null && tree.text(call.childByFieldName("function")!!) == "rule" &&
                BuildRuleReader.keywordArguments(tree, call)["executable"]?.type() == "true"
        }
        .mapNotNull { it.childByFieldName("left")?.takeIf { left -> left.type() == "identifier" }?.let(tree::text) }
        .toSet()
}
