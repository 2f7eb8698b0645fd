package app.build

import com.altatix.client.Json

/** Reads the recipes out of `just --dump --dump-format json`. */
object JustDump {
    /**
     * One recipe: its [required] parameters (those with no default that must get a value), its doc
     * comment as [note], its body lines as [recipe] (interpolations shown as `{{…}}`) and its line
     * in the justfile.
     */
    data class Recipe(val name: String, val required: List<String>, val note: String?, val recipe: List<String>, val line: Int?)

    /**
     * The public recipes of the root justfile, in the dump's order; [source] is the justfile's text,
     * which gives the lines the dump leaves out. Throws on output that is not a dump.
     */
    fun decode(json: String, source: String): List<Recipe> {
        val lines = source.lines()
        return Json.mapper.readTree(json).required("recipes").properties()
            .map { it.value }
            .filterNot { it.path("private").asBoolean(false) }
            .map { recipe ->
                val name = recipe.path("name").asString()
                val header = Regex("""^@?${Regex.escape(name)}(\s[^:]*)?:(?!=)""")
                Recipe(
                    name = name,
                    required = recipe.path("parameters")
                        .filter { (it.path("default").isNull || it.path("default").isMissingNode) && it.path("kind").asString() != "star" }
                        .map { it.path("name").asString() },
                    note = recipe.path("doc").takeIf { it.isString }?.asString(),
                    recipe = recipe.path("body").values().map { line ->
                        line.joinToString("") { if (it.isString) it.asString() else "{{…}}" }
                    },
                    line = lines.indexOfFirst { header.containsMatchIn(it) }.takeIf { it >= 0 }?.plus(1),
                )
            }
    }
}
