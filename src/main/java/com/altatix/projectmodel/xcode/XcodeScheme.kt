package com.altatix.projectmodel.xcode

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** A shared `.xcscheme`: [builds] are the target names its BuildAction builds, in order. */
class XcodeScheme(val builds: List<String>) {
    companion object {
        fun parse(text: String): XcodeScheme? {
            val document = runCatching { parseXml(text) }.getOrNull() ?: return null
            val action = document.getElementsByTagName("BuildAction").item(0) as? Element ?: return XcodeScheme(emptyList())
            val refs = action.getElementsByTagName("BuildableReference")
            return XcodeScheme((0 until refs.length).mapNotNull { (refs.item(it) as Element).getAttribute("BlueprintName").ifEmpty { null } })
        }

        /** An XML document, with DTDs and external entities refused. */
        internal fun parseXml(text: String) = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }.newDocumentBuilder().parse(text.byteInputStream())
    }
}
