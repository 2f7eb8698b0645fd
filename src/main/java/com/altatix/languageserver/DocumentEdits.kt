package com.altatix.languageserver

import org.eclipse.lsp4j.TextEdit

/**
 * The text edits a code action makes to one document.
 */
data class DocumentEdits(val uri: String, val edits: List<TextEdit>)
