package com.altatix.projectmodel.xcode

import org.w3c.dom.Element

/** A workspace's `contents.xcworkspacedata`: the locations of the projects it lists. */
class XcodeWorkspace(val locations: List<String>) {
    /** Whether it lists the `.xcodeproj` folder named [xcodeprojName]. */
    fun lists(xcodeprojName: String): Boolean =
        locations.any { it.substringAfter(':').substringAfterLast('/') == xcodeprojName }

    companion object {
        fun parse(text: String): XcodeWorkspace? {
            val document = runCatching { XcodeScheme.parseXml(text) }.getOrNull() ?: return null
            val refs = document.getElementsByTagName("FileRef")
            return XcodeWorkspace((0 until refs.length).map { (refs.item(it) as Element).getAttribute("location") })
        }

        /** Whether [path] is the contents file of a stand-alone workspace (not one inside an `.xcodeproj`). */
        fun isWorkspaceContents(path: String): Boolean =
            path.endsWith(".xcworkspace/contents.xcworkspacedata") && path.split('/').none { it.endsWith(".xcodeproj") }
    }
}
