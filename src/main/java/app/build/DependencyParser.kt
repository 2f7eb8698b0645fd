package app.build

/**
 * Reads the dependencies that a Gradle build script declares in its top-level `dependencies {}`
 * block: a `group:name:version` string, a `project(":path")`, a version-catalog accessor
 * (`libs.x.y`), or, for any other form, the raw text as [Declared.unread].
 */
object DependencyParser {
    /** One declaration, at its 1-based [line], under [configuration] (e.g. `implementation`). */
    data class Declared(
        val configuration: String,
        val line: Int,
        val coordinate: String? = null,
        val version: String? = null,
        val project: String? = null,
        val accessor: String? = null,
        val unread: String? = null,
    )

    private val STATEMENT = Regex("""^([A-Za-z_]\w*)\s*(?:\(\s*(.*)\)|\s(.*))$""")
    private val WRAPPER = Regex("""^(?:platform|enforcedPlatform|testFixtures)\s*\(\s*(.*)\)$""")
    private val STRING = Regex("""^["']([^"'$]+)["']$""")
    private val PROJECT = Regex("""^project\s*\(?\s*(?:path\s*[:=]\s*)?["']([^"']+)["']\s*\)?$""")
    private val KOTLIN = Regex("""^kotlin\s*\(\s*["']([^"']+)["']\s*(?:,\s*["']([^"']+)["'])?\s*\)$""")
    private val NAMED = Regex("""(group|name|version)\s*[:=]\s*["']([^"']+)["']""")

    fun parseDependencies(path: String, text: String): List<Declared> {
        val found = mutableListOf<Declared>()
        GradleScriptParser.scan(text) { statement, stack, line, _ ->
            if (stack != listOf("dependencies")) return@scan
            val match = STATEMENT.find(statement) ?: return@scan
            val configuration = match.groupValues[1]
            var argument = match.groupValues[2].ifEmpty { match.groupValues[3] }.trim()
            WRAPPER.find(argument)?.let { argument = it.groupValues[1].trim() }
            val base = Declared(configuration, line)
            found += when {
                argument.isEmpty() -> return@scan
                STRING.matches(argument) -> {
                    val parts = STRING.find(argument)!!.groupValues[1].split(':')
                    if (parts.size < 2) base.copy(unread = argument)
                    else base.copy(coordinate = "${parts[0]}:${parts[1]}", version = parts.getOrNull(2)?.takeIf { it.isNotEmpty() })
                }
                PROJECT.matches(argument) -> base.copy(project = PROJECT.find(argument)!!.groupValues[1])
                argument.startsWith("libs.") -> base.copy(accessor = argument.removePrefix("libs.").substringBefore(')').trim())
                KOTLIN.matches(argument) -> KOTLIN.find(argument)!!.groupValues.let {
                    base.copy(coordinate = "org.jetbrains.kotlin:kotlin-${it[1]}", version = it[2].ifEmpty { null })
                }
                NAMED.containsMatchIn(argument) -> {
                    val named = NAMED.findAll(argument).associate { it.groupValues[1] to it.groupValues[2] }
                    if (named["group"] == null || named["name"] == null) base.copy(unread = argument)
                    else base.copy(coordinate = "${named["group"]}:${named["name"]}", version = named["version"])
                }
                else -> base.copy(unread = argument)
            }
        }
        return found
    }
}
