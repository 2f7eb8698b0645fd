/*
 * Reads an MSBuild project file in one pass with a streaming XML reader. It collects the root
 * `Sdk` attribute, the first value of each property, `ProjectReference` paths and
 * `PackageReference` items, then derives the runnable, test and web flags from them. A stack of
 * open element names supplies each element's parent. `parseCentralVersions` makes a separate pass
 * over a central versions file. A parse error makes `parse` return null and `parseCentralVersions`
 * an empty map.
 */
package com.altatix.projectmodel.dotnet

import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * An SDK-style MSBuild project (`.csproj`, `.fsproj`, …): what it builds ([runnable] program,
 * [test] project, [web] app) and what it references, each with its 1-based line.
 */
class MsBuildProject(
    val runnable: Boolean,
    val test: Boolean,
    val web: Boolean,
    val references: List<Reference>,
    val packages: List<Package>,
) {
    /** A `ProjectReference`, its path with `/` separators. */
    data class Reference(val path: String, val line: Int?)

    /** A `PackageReference`; [development] when its assets stay private (analyzers, build tools). */
    data class Package(val name: String, val version: String?, val development: Boolean, val line: Int?)

    companion object {
        /**
         * The web flag is set only when the root `Sdk` attribute equals one of these names
         * exactly.
         */
        private val WEB_SDKS = setOf("Microsoft.NET.Sdk.Web", "Microsoft.NET.Sdk.BlazorWebAssembly")

        /** Text that is not well-formed XML gives null. */
        fun parse(text: String): MsBuildProject? = runCatching {
            val reader = reader(text)
            var sdk: String? = null
            val properties = mutableMapOf<String, String>()
            val references = mutableListOf<Reference>()
            val packages = mutableListOf<Package>()
            // The open PackageReference: its attributes, then Version or PrivateAssets child elements.
            var item = mutableMapOf<String, String>()
            // The line of the open `PackageReference` start tag, recorded on its `Package` when
            // the end tag arrives.
            var itemLine = 0
            // Names of the elements entered and not yet closed; the last one is the parent of the
            // next start tag.
            val open = ArrayDeque<String>()
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> {
                        val name = reader.localName
                        val parent = open.lastOrNull()
                        when {
                            // Only the root `Project` element, the one with no parent, supplies
                            // the SDK.
                            name == "Project" && parent == null -> sdk = reader.getAttributeValue(null, "Sdk")
                            name == "ProjectReference" -> reader.getAttributeValue(null, "Include")
                                ?.let { references += Reference(it.replace('\\', '/'), reader.location.lineNumber) }
                            name == "PackageReference" -> {
                                // Every attribute of the new item is kept, replacing the previous
                                // item, so `Include`, `Version` and `PrivateAssets` can come from
                                // attributes; child elements only fill keys that are still
                                // missing.
                                item = (0 until reader.attributeCount).associateTo(mutableMapOf()) { reader.getAttributeLocalName(it) to reader.getAttributeValue(it) }
                                itemLine = reader.location.lineNumber
                            }
                            // Through `putIfAbsent` the first value wins: an `OutputType` in a
                            // later `PropertyGroup`, or a `Version` child after a `Version`
                            // attribute, is ignored.
                            parent == "PropertyGroup" || parent == "PackageReference" -> {
                                // Reading the text moves the reader to this element's end.
                                val value = reader.elementText.trim()
                                (if (parent == "PropertyGroup") properties else item).putIfAbsent(name, value)
                                // The element's end tag is already consumed, so it is not pushed;
                                // pushing it would leave the stack one level too deep at the next
                                // end tag.
                                continue
                            }
                        }
                        open.addLast(name)
                    }
                    // A `PackageReference` without `Include` adds nothing; `Version` may be null,
                    // and `PrivateAssets` of `all` in any case marks the package as development.
                    XMLStreamConstants.END_ELEMENT -> if (open.removeLast() == "PackageReference" && item["Include"] != null) {
                        packages += Package(item.getValue("Include"), item["Version"], item["PrivateAssets"].equals("all", true), itemLine)
                    }
                }
            }
            val web = sdk in WEB_SDKS
            MsBuildProject(
                runnable = web || properties["OutputType"].let { it.equals("Exe", true) || it.equals("WinExe", true) },
                test = properties["IsTestProject"].equals("true", true) || packages.any { it.name == "Microsoft.NET.Test.Sdk" },
                web = web,
                references = references,
                packages = packages,
            )
        }.getOrNull()

        /** Package name → version from a `Directory.Packages.props` (its `PackageVersion` items). */
        fun parseCentralVersions(text: String): Map<String, String> = runCatching {
            val reader = reader(text)
            val versions = mutableMapOf<String, String>()
            while (reader.hasNext()) {
                // The local name is compared, so a namespace prefix on `PackageVersion` does not
                // matter.
                if (reader.next() == XMLStreamConstants.START_ELEMENT && reader.localName == "PackageVersion") {
                    // Items lacking `Include` or `Version` are skipped, and a repeated name
                    // overwrites the earlier version.
                    val name = reader.getAttributeValue(null, "Include") ?: continue
                    versions[name] = reader.getAttributeValue(null, "Version") ?: continue
                }
            }
            // A parse error anywhere discards the versions already read and gives an empty map.
            versions
        }.getOrDefault(emptyMap())

        /**
         * Each call builds a new factory and reads from the given text in memory.
         */
        private fun reader(text: String): XMLStreamReader =
            XMLInputFactory.newInstance().createXMLStreamReader(StringReader(text))
    }
}
