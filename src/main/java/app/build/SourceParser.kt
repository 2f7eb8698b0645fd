/*
 * Parses text with a tree-sitter grammar chosen by language name and wraps the native tree behind
 * SyntaxTree and SyntaxNode. Each node keeps the field name its parent gives it, which
 * childByFieldName matches against. Node text is sliced from a UTF-8 copy of the source by byte
 * offsets.
 */
package app.build

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterPython

/**
 * Parses source text with tree-sitter. Languages: "bash" (rc files) and "starlark" (BUILD, .bzl and
 * MODULE.bazel files), which is read with the Python grammar since Starlark is a dialect of Python.
 */
object SourceParser {
    fun parse(language: String, text: String): SyntaxTree {
        val grammar: TSLanguage = when (language) {
            "bash" -> TreeSitterBash()
            "starlark" -> TreeSitterPython()
            else -> throw IllegalArgumentException("No parser for $language")
        }
        val parser = TSParser()
        parser.setLanguage(grammar)
        // Tree-sitter reports byte offsets, so text() slices this UTF-8 copy rather than the
        // String, which would misplace non-ASCII text.
        return Tree(text.toByteArray(Charsets.UTF_8), parser.parseString(null, text).rootNode)
    }

    private class Tree(private val bytes: ByteArray, root: TSNode) : SyntaxTree {
        private val root = Node(root, null)

        override fun rootNode(): SyntaxNode = root

        override fun text(node: SyntaxNode): String {
            val ts = (node as Node).ts
            return String(bytes, ts.startByte, ts.endByte - ts.startByte, Charsets.UTF_8)
        }
    }

    private class Node(val ts: TSNode, private val field: String?) : SyntaxNode {
        /**
         * Only named children are kept, so punctuation and keywords never appear. They are built
         * once, so children() returns the same objects on each call.
         */
        private val kids by lazy {
            (0 until ts.childCount).mapNotNull { i ->
                ts.getChild(i).takeIf { it.isNamed }?.let { Node(it, ts.getFieldNameForChild(i)) }
            }
        }

        override fun type(): String = ts.type

        override fun children(): List<SyntaxNode> = kids

        override fun descendants(): Sequence<SyntaxNode> =
            kids.asSequence().flatMap { sequenceOf(it) + it.descendants() }

        override fun isExtra(): Boolean = ts.isExtra

        /**
         * Tree-sitter rows are 0-based, and adding 1 gives the 1-based rows.
         */
        override fun startRow(): Int = ts.startPoint.row + 1

        override fun endRow(): Int = ts.endPoint.row + 1

        override fun childByFieldName(name: String): SyntaxNode? = kids.firstOrNull { it.field == name }

        override fun fieldName(): String? = field
    }
}
