/*
 * One lint finding in a notebook cell: its span, an optional rule, message, severity and an
 * optional fix.
 */
package com.altatix.client.response

data class NotebookFindingResponse(
    val cell: Int,
    val line: Int,
    val column: Int,
    val endLine: Int,
    val endColumn: Int,
    val rule: String? = null,
    val message: String,
    val severity: String,
    val fix: NotebookFixResponse? = null,
)
