/*
 * Reads a pom.xml with a StAX stream reader into a MavenPom. The walk keeps a stack of open
 * element names, and at() compares the path below the root element with a fixed path. The child
 * values of each dependency or plugin gather in one shared item map, which is cleared at the start
 * tag and turned into a MavenDeclared or Plugin at the end tag. Top-level and parent fields gather
 * in a map keyed by slash path, and the parent fallback for groupId and version is applied after
 * the walk.
 */
package com.altatix.projectmodel.maven

import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * What a `pom.xml` at [path] declares. [groupId] and [version] fall back to the parent's, as Maven
 * does; [managed] is `<dependencyManagement>`, [moduleLines] the line of each `<module>`.
 */
data class MavenPom(
    val path: String,
    val artifactId: String?,
    val groupId: String?,
    val version: String? = null,
    val parent: Parent? = null,
    val modules: List<String> = emptyList(),
    val moduleLines: Map<String, Int> = emptyMap(),
    val plugins: List<Plugin> = emptyList(),
    val dependencies: List<MavenDeclared> = emptyList(),
    val managed: List<MavenDeclared> = emptyList(),
    val properties: Map<String, String> = emptyMap(),
) {
    /** A `<build><plugins>` entry: [name] is `groupId:artifactId`. */
    data class Plugin(val name: String, val artifactId: String, val groupId: String, val line: Int)

    /** The `<parent>` reference; [relativePath] defaults to `../pom.xml`. */
    data class Parent(val groupId: String?, val artifactId: String?, val version: String?, val relativePath: String)

    companion object {
        /**
         * The one factory is shared by every read and neither reads DTDs nor resolves external
         * entities.
         */
        private val factory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }

        /** Reads the pom text; null when it is not well-formed XML. */
        fun parse(path: String, text: String): MavenPom? = runCatching { read(path, text) }.getOrNull()

        /**
         * Throws on malformed XML; parse turns the throw into null.
         */
        private fun read(path: String, text: String): MavenPom {
            val reader = factory.createXMLStreamReader(StringReader(text))
            val stack = ArrayList<String>()
            val fields = HashMap<String, String>()
            val item = HashMap<String, String>()
            var itemLine = 0
            val modules = mutableListOf<String>()
            val moduleLines = HashMap<String, Int>()
            val plugins = mutableListOf<Plugin>()
            val dependencies = mutableListOf<MavenDeclared>()
            val managed = mutableListOf<MavenDeclared>()
            val properties = LinkedHashMap<String, String>()
            val body = StringBuilder()
            // True only when the stack is exactly the root plus this tail, and the root's own name
            // is not checked. A dependency under profiles/profile/dependencies has a stack of size
            // 5, so it never matches at("dependencies", "dependency").
            fun at(vararg tail: String) = stack.size == tail.size + 1 && stack.drop(1) == tail.toList()
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> {
                        stack += reader.localName
                        // Text is gathered per element, so text before a child does not leak into
                        // that child's value.
                        body.clear()
                        if (at("dependencies", "dependency") || at("dependencyManagement", "dependencies", "dependency") || at("build", "plugins", "plugin")) {
                            item.clear()
                            // An item's line is the line of its start tag.
                            itemLine = reader.location.lineNumber
                        }
                        if (at("modules", "module")) itemLine = reader.location.lineNumber
                    }
                    // One element's text can arrive in several events, so the pieces are appended.
                    XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> body.append(reader.text)
                    XMLStreamConstants.END_ELEMENT -> {
                        // The stack is popped only after this, so at() still sees the closing
                        // element.
                        val value = body.toString().trim()
                        when {
                            // Duplicate module texts are each listed, but moduleLines keeps the
                            // later line.
                            at("modules", "module") -> { modules += value; moduleLines[value] = itemLine }
                            // Any direct child of properties is stored; a repeated name keeps its
                            // last value, and the LinkedHashMap keeps document order.
                            at("properties", reader.localName) -> properties[reader.localName] = value
                            at("dependencies", "dependency") -> dependencies += declared(item, itemLine)
                            at("dependencyManagement", "dependencies", "dependency") -> managed += declared(item, itemLine)
                            at("build", "plugins", "plugin") -> {
                                // A plugin with no artifactId is dropped.
                                val group = item["groupId"] ?: "org.apache.maven.plugins"
                                item["artifactId"]?.let { plugins += Plugin("$group:$it", it, group, itemLine) }
                            }
                            // The at() branches come first, so this branch sees only the children
                            // of a top-level dependency, such as version.
                            stack.size == 4 && stack[1] == "dependencies" -> item[reader.localName] = value
                            // Size 5 covers the children of
                            // dependencyManagement/dependencies/dependency and
                            // build/plugins/plugin.
                            stack.size == 5 && (stack[1] == "dependencyManagement" || stack[2] == "plugins") -> item[reader.localName] = value
                            // Keys look like "artifactId" for direct children of the root and
                            // "parent/version" under parent.
                            stack.size == 2 || (stack.size == 3 && stack[1] == "parent") -> fields[stack.drop(1).joinToString("/")] = value
                        }
                        stack.removeAt(stack.lastIndex)
                        body.clear()
                    }
                }
            }
            // A parent exists only when parent/artifactId is set.
            val parent = fields["parent/artifactId"]?.let {
                Parent(fields["parent/groupId"], it, fields["parent/version"], fields["parent/relativePath"] ?: "../pom.xml")
            }
            return MavenPom(
                path, fields["artifactId"], fields["groupId"] ?: parent?.groupId, fields["version"] ?: parent?.version, parent,
                modules, moduleLines, plugins, dependencies, managed, properties,
            )
        }

        /**
         * The version is kept as written, and the scope defaults to compile.
         */
        private fun declared(item: Map<String, String>, line: Int) =
            MavenDeclared("${item["groupId"]}:${item["artifactId"]}", item["scope"] ?: "compile", line, item["version"], item["type"])
    }
}
