package app.build

/**
 * One version of a document as it was sent to a language server: answers worked out for it hold
 * only while the server still has this [version].
 */
data class DocumentVersion(val uri: String, val version: Int)
