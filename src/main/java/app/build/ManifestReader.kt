package app.build

/** Reads xmake projects. */
object ManifestReader {
    private val DECLARATION = Regex("""(?m)^\s*(?:target|set_project|add_rules)\s*\(""")

    /** An `xmake.lua` that declares something and that no `xmake.lua` above it includes. */
    fun isManifest(path: String, files: ProjectFiles): Boolean {
        if (path.substringAfterLast('/') != "xmake.lua") return false
        if (files.readText(path)?.let { DECLARATION.containsMatchIn(it) } != true) return false
        return files.ancestors(ProjectFiles.parentDir(path)).drop(1).none { files.exists(ProjectFiles.join(it, "xmake.lua")) }
    }
}
