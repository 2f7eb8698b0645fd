/*
 * Holds a project's id, kind, name, directory and manifest as plain values.
 */
package com.altatix.compiler.structure.panel

data class PanelProject(val id: String, val kind: String, val name: String, val dir: String, val manifest: String)
