package app.build

/** Reads xmake projects. */
object XmakeManifest {
    /** A `target()` of an `xmake.lua`, with its `set_kind` (binary, static, shared...) and 1-based line. */
    data class XmakeTarget(val name: String, val kind: String?, val file: String?, val line: Int?)

    private val TARGET = Regex("""^\s*target\s*\(\s*["']([^"']+)["']""")
    private val KIND = Regex("""^\s*set_kind\s*\(\s*["']([^"']+)["']""")
    private val INCLUDES = Regex("""^\s*includes\s*\((.*)\)""")

    /** [manifest] and the `xmake.lua` files its `includes(...)` pull in, at any depth. */
    fun readManifestFiles(manifest: String, files: ProjectFiles): List<String> {
        val found = LinkedHashSet<String>()
        fun visit(path: String) {
            if (!found.add(path)) return
            val text = files.readText(path) ?: return
            text.lines().mapNotNull { INCLUDES.find(it)?.groupValues?.get(1) }.forEach { args ->
                Regex("""["']([^"'*]+)["']""").findAll(args).forEach { m ->
                    val entry = ProjectFiles.join(ProjectFiles.parentDir(path), m.groupValues[1])
                    visit(if (entry.endsWith(".lua")) entry else ProjectFiles.join(entry, "xmake.lua"))
                }
            }
        }
        visit(manifest)
        return listOf(manifest) + found.drop(1).filter(files::exists)
    }

    /** The targets declared in [manifest] and the files it includes, in the order they appear. */
    fun readTargets(manifest: String, files: ProjectFiles): List<XmakeTarget> =
        readManifestFiles(manifest, files).flatMap { path ->
            val lines = files.readText(path)?.lines() ?: emptyList()
            lines.mapIndexedNotNull { i, line ->
                val name = TARGET.find(line)?.groupValues?.get(1) ?: return@mapIndexedNotNull null
                val kind = lines.drop(i + 1).takeWhile { !TARGET.containsMatchIn(it) && "target_end" !in it }
                    .firstNotNullOfOrNull { KIND.find(it)?.groupValues?.get(1) }
                XmakeTarget(name, kind, path, i + 1)
            }
        }

    private val DECLARATION = Regex("""(?m)^\s*(?:target|set_project|add_rules)\s*\(""")

    /** An `xmake.lua` that declares something and that no `xmake.lua` above it includes. */
    fun isManifest(path: String, files: ProjectFiles): Boolean {
        if (path.substringAfterLast('/') != "xmake.lua") return false
        if (files.readText(path)?.let { DECLARATION.containsMatchIn(it) } != true) return false
        return files.ancestors(ProjectFiles.parentDir(path)).drop(1).none { files.exists(ProjectFiles.join(it, "xmake.lua")) }
    }
}
