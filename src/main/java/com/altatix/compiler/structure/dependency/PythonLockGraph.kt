package com.altatix.compiler.structure.dependency

import app.build.NameNormalizer
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Dependency graphs from Python lockfiles: uv.lock, and poetry.lock (which holds no root package). */
object PythonLockGraph {
    /** A dependency the project declares: its scope (null for main, "dev", a group) and range. */
    data class Asked(val name: String, val scope: String?, val range: String?, val extras: Set<String>)

    private val toml = TomlMapper.builder().build()

    /**
     * The graph of the uv.lock package named [rootName]: its dependencies, optional ones by extra
     * and dev ones by group, with the ranges its `requires-dist` gives, then theirs.
     * Null when the text is not TOML or the package is not in it.
     */
    fun fromUvLock(text: String, rootName: String): DependencyGraph? {
        val packages = read(text)?.path("package")?.values()?.filter { it.isObject } ?: return null
        val root = packages.firstOrNull { normalize(it) == NameNormalizer.normalize(rootName) } ?: return null
        val ranges = (root.path("metadata").path("requires-dist").values() + root.path("metadata").path("requires-dev").values().flatMap { it.values() })
            .associate { NameNormalizer.normalize(it.path("name").asString("")) to it.path("specifier").asString("").ifEmpty { null } }
        val directs = root.path("dependencies").values().map { it to null as String? } +
            root.path("optional-dependencies").properties().flatMap { (extra, deps) -> deps.values().map { it to "extra $extra" } } +
            root.path("dev-dependencies").properties().flatMap { (group, deps) -> deps.values().map { it to group } }
        val locked = packages.filter { it !== root }.associate { normalize(it) to LockGraph.Locked(it.path("version").asString("").ifEmpty { null }, neededBy(it)) }
        return LockGraph.buildGraph(
            root.path("name").asString(rootName),
            directs.map { (dep, scope) -> NameNormalizer.normalize(dep.path("name").asString("")).let { LockGraph.Direct(it, ranges[it], scope) } }.distinctBy { it.name },
            locked,
            "uv.lock",
        )
    }

    /** The graph of a poetry.lock for the dependencies the project [asked] for; null when the text is not TOML. */
    fun fromPoetryLock(text: String, rootName: String, asked: List<Asked>): DependencyGraph? {
        val packages = read(text)?.path("package")?.values()?.filter { it.isObject } ?: return null
        val locked = packages.associate { pkg ->
            normalize(pkg) to LockGraph.Locked(pkg.path("version").asString("").ifEmpty { null }, pkg.path("dependencies").propertyNames().map(NameNormalizer::normalize))
        }
        return LockGraph.buildGraph(rootName, asked.filter { it.name != "python" }.map { LockGraph.Direct(it.name, it.range, it.scope) }, locked, "poetry.lock")
    }

    private fun read(text: String): JsonNode? = runCatching { toml.readTree(text) }.getOrNull()

    private fun normalize(pkg: JsonNode): String = NameNormalizer.normalize(pkg.path("name").asString(""))

    private fun neededBy(pkg: JsonNode): List<String> =
        pkg.path("dependencies").values()
            .map { NameNormalizer.normalize(it.path("name").asString("")) }
}
