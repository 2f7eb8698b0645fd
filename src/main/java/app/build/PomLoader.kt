package app.build

import com.altatix.projectmodel.maven.MavenDeclared
import com.altatix.projectmodel.maven.MavenPom

/**
 * Loads the poms of a project through [files] and follows what ties them together: `<modules>`,
 * `<parent>` (when it is in the folder), properties and `<dependencyManagement>`.
 */
class PomLoader(private val files: ProjectFiles) {
    private val cache = HashMap<String, MavenPom?>()

    /** The pom at the project-relative [path], or null when it is missing or not well-formed. */
    fun loadPom(path: String): MavenPom? =
        cache.getOrPut(ProjectFiles.normalize(path)) { files.readText(path)?.let { MavenPom.parse(ProjectFiles.normalize(path), it) } }

    /** [pom] itself, then every module it reaches through `<modules>`, at any depth. */
    fun modulePoms(pom: MavenPom): List<MavenPom> {
        val seen = LinkedHashMap<String, MavenPom>()
        fun visit(p: MavenPom) {
            if (seen.putIfAbsent(p.path, p) == null) childModulePoms(p).forEach(::visit)
        }
        visit(pom)
        return seen.values.toList()
    }

    /** The poms of [pom]'s own `<modules>` that can be loaded. */
    fun childModulePoms(pom: MavenPom): List<MavenPom> =
        pom.modules.mapNotNull { resolvePath(pom, it)?.let(::loadPom) }

    /** The pom file a `<module>` entry names (a folder, or a pom file), or null when it does not exist. */
    fun resolvePath(pom: MavenPom, module: String): String? {
        val target = resolve(ProjectFiles.parentDir(pom.path), module)
        return (if (target.endsWith(".xml")) target else ProjectFiles.join(target, "pom.xml")).takeIf(files::exists)
    }

    /** [dep]'s version, from its own `<version>` or the `<dependencyManagement>` of the pom and its parents, with properties filled in. */
    fun versionOf(pom: MavenPom, dep: MavenDeclared): String? {
        val chain = chain(pom)
        val version = dep.version ?: chain.firstNotNullOfOrNull { p -> p.managed.firstOrNull { it.name == dep.name }?.version }
        return version?.let { interpolate(it, chain) }
    }

    /** Coordinates (`g:a:v`) of the poms outside the folder that can manage versions: an external parent, imported BOMs. */
    fun externalVersionSources(pom: MavenPom): List<String> {
        val chain = chain(pom)
        val external = chain.last().parent?.let { listOf("${it.groupId}:${it.artifactId}:${it.version}") }.orEmpty()
        return external + chain.flatMap { p ->
            p.managed.filter { it.scope == "import" }.map { "${it.name}:${it.version?.let { v -> interpolate(v, chain) }}" }
        }
    }

    /** [pom] and the parents found in the folder, nearest first. */
    private fun chain(pom: MavenPom): List<MavenPom> =
        generateSequence(pom) { p ->
            val parent = p.parent ?: return@generateSequence null
            val path = resolve(ProjectFiles.parentDir(p.path), parent.relativePath)
            loadPom(if (path.endsWith(".xml")) path else ProjectFiles.join(path, "pom.xml"))?.takeIf { it.artifactId == parent.artifactId }
        }.take(16).toList()

    private fun interpolate(text: String, chain: List<MavenPom>): String {
        var result = text
        repeat(5) {
            result = PROPERTY.replace(result) { match ->
                val name = match.groupValues[1]
                when (name) {
                    "project.version", "pom.version", "version" -> chain.first().version
                    "project.groupId", "pom.groupId" -> chain.first().groupId
                    "project.parent.version" -> chain.first().parent?.version
                    else -> chain.firstNotNullOfOrNull { it.properties[name] }
                } ?: match.value
            }
        }
        return result
    }

    private companion object {
        val PROPERTY = Regex("""\$\{([^}]+)}""")

        /** [dir] joined with a relative [path] that may climb with `..`. */
        fun resolve(dir: String, path: String): String =
            ProjectFiles.normalize("$dir/$path").split('/').fold(ArrayList<String>()) { parts, part ->
                if (part == ".." && parts.isNotEmpty()) parts.removeAt(parts.lastIndex) else if (part != "..") parts += part
                parts
            }.joinToString("/")
    }
}
