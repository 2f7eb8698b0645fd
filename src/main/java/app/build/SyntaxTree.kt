package app.build

/** A parsed source text, as [SourceParser] gives it. */
interface SyntaxTree {
    fun rootNode(): SyntaxNode

    /** The source text that [node] spans. */
    fun text(node: SyntaxNode): String
}
