package com.altatix.languageserver

import org.eclipse.lsp4j.Diagnostic

/**
 * The diagnostics a server published for one document, for its [version] when the server named
 * one.
 */
data class DocumentDiagnostics(
    val uri: String,
    val version: Int?,
    val diagnostics: List<Diagnostic>,
)
