package app.build

/**
 * A named node of a [SyntaxTree], typed by its grammar's names ("call", "command", "word"...).
 * Rows are 1-based line numbers.
 */
interface SyntaxNode {
    fun type(): String

    /** The named children, in source order; the same objects on every call. */
    fun children(): List<SyntaxNode>

    /** Every named node below this one, depth first. */
    fun descendants(): Sequence<SyntaxNode>

    /** True for nodes that may stand anywhere, such as comments. */
    fun isExtra(): Boolean

    fun startRow(): Int

    fun endRow(): Int

    /** The child that the grammar names [name], one of [children]. */
    fun childByFieldName(name: String): SyntaxNode?

    /** The name this node has in its parent's grammar rule, or null. */
    fun fieldName(): String?
}
