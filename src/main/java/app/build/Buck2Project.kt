package app.build

import com.altatix.projectmodel.nativebuild.Buck2Target

/** Reads a Buck2 project whose root `.buckconfig` is in [dir]. */
class Buck2Project(private val dir: String) {
    /** What `buck2 build` builds: every target of the root cell. */
    fun buildArguments(files: ProjectFiles): List<String> = listOf("//...")

    /** The root `.buckconfig`'s name for the root cell (the one at `.`) and its cell aliases. */
    data class Config(val root: String, val aliases: Map<String, String>)

    fun config(files: ProjectFiles): Config {
        val sections = sections(files)
        val root = sections["cells"].orEmpty().entries.firstOrNull { ProjectFiles.normalize(it.value).isEmpty() }?.key ?: "root"
        return Config(root, sections["cell_aliases"].orEmpty())
    }

    /** The cells of the root `.buckconfig`: each name with its folder from the root (the root cell's is [dir]). */
    fun cells(files: ProjectFiles): List<Pair<String, String>> =
        sections(files)["cells"].orEmpty().map { (name, path) -> name to ProjectFiles.join(dir, path) }
            .ifEmpty { listOf("root" to dir) }

    /** Every build file with its cell and package: the deepest cell folder holding it names both. */
    fun buildFiles(files: ProjectFiles): List<Triple<String, String, String>> {
        val cells = cells(files).sortedByDescending { it.second.length }
        val names = sections(files)["buildfile"]?.get("name")?.split(',')?.map { it.trim() } ?: listOf("BUCK", "BUCK.v2")
        return files.listFiles(dir).map { ProjectFiles.join(dir, it) }
            .filter { it.substringAfterLast('/') in names && "buck-out" !in it.split('/') }
            .mapNotNull { file ->
                val folder = ProjectFiles.parentDir(file)
                val (cell, cellDir) = cells.firstOrNull { (_, d) -> d.isEmpty() || folder == d || folder.startsWith("$d/") } ?: return@mapNotNull null
                Triple(cell, folder.removePrefix(cellDir).trimStart('/'), file)
            }
    }

    /** The targets the build files declare: each rule call with a `name = "…"`, at its line. */
    fun fileTargets(files: ProjectFiles, config: Config): List<Buck2Target> =
        buildFiles(files).flatMap { (cell, pkg, file) ->
            val text = files.readText(file) ?: return@flatMap emptyList()
            val calls = RULE.findAll(text).filter { it.groupValues[1] != "load" }.toList()
            calls.mapIndexedNotNull { i, call ->
                val body = text.substring(call.range.first, calls.getOrNull(i + 1)?.range?.first ?: text.length)
                val name = NAME.find(body)?.groupValues?.get(1) ?: return@mapIndexedNotNull null
                val line = text.substring(0, call.range.first).count { it == '\n' } + 1
                Buck2Target(cell, pkg, name, call.groupValues[1].substringAfterLast('.'), file, line)
            }
        }

    /** The sections of the root `.buckconfig` as `key = value` maps. */
    private fun sections(files: ProjectFiles): Map<String, Map<String, String>> {
        val result = LinkedHashMap<String, MutableMap<String, String>>()
        var section = ""
        files.readText(ProjectFiles.join(dir, ".buckconfig"))?.lines()?.map { it.trim() }?.forEach { line ->
            when {
                line.startsWith("[") -> section = line.trim('[', ']').trim()
                '=' in line && !line.startsWith("#") && !line.startsWith(";") ->
                    result.getOrPut(section) { LinkedHashMap() }[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
            }
        }
        return result
    }

    companion object {
        private val RULE = Regex("""(?m)^([A-Za-z_][\w.]*)\s*\(""")
        private val NAME = Regex("""\bname\s*=\s*["']([^"']+)["']""")

        /** The outermost `.buckconfig`: the project root, not a cell's inside it. */
        fun isProject(path: String, files: ProjectFiles): Boolean =
            path.substringAfterLast('/') == ".buckconfig" &&
                files.ancestors(ProjectFiles.parentDir(path)).drop(1).none { files.exists(ProjectFiles.join(it, ".buckconfig")) }
    }
}
