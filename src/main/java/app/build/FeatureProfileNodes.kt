package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.CargoCrate
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Builds the `[features]` and `[profile.*]` sub-rows of a crate's build panel. */
object FeatureProfileNodes {

    // Built-in Cargo profiles always shown, even when Cargo.toml doesn't declare them.
    private val profiles = listOf(
        "dev" to "built in, unoptimized",
        "release" to "built in, optimized",
    )

    private val tomlMapper = TomlMapper.builder().build()

    /** Number of built-in profiles. */
    val profileCount: Int = profiles.size

    /** Feature nodes parsed from the `[features]` table of `Cargo.toml`. */
    fun featureNodes(crate: CargoCrate, text: String): List<BuildPanelNodeResponse> {
        // Unparsable TOML, or a missing or non-table `features`, yields no nodes rather than an
        // exception.
        val features = runCatching { tomlMapper.readTree(text) }.getOrNull()
            ?.get("features")?.takeIf { it.isObject } ?: return emptyList()
        val lines = text.lines()
        val defaultMembers = features["default"]?.values()?.mapNotNull { it.asString() }.orEmpty().toSet()
        // Sorting by `name != "default"` puts `default` first, because false sorts before true.
        // The sort is stable, so the other features keep manifest order.
        return features.properties().map { (name, value) ->
            val description = listOfNotNull(
                "on by default".takeIf { name in defaultMembers },
                value.values().mapNotNull { it.asString() }.joinToString(", ").ifEmpty { null },
            ).joinToString(" · ")
            node("feature", "feature:${crate.name}:$name", name, description.ifEmpty { null }, crate.manifest, LineLocator.findLine(lines, listOf("features"), name))
        }.sortedWith(compareBy { it.name != "default" })
    }

    /** `[profile.*]` nodes parsed from `Cargo.toml`: built-ins plus any custom ones. */
    fun profileNodes(manifest: String, text: String?): List<BuildPanelNodeResponse> {
        // Null or unparsable text still yields both built-ins.
        val tree = text?.let { runCatching { tomlMapper.readTree(it) }.getOrNull() }
        val profileTable = tree?.get("profile")
        val lines = text?.lines().orEmpty()

        // Custom profiles declared in the manifest, other than the built-in ones, `test` and `bench`.
        val customProfiles = profileTable?.properties()
            ?.filter { it.key !in profiles.map { builtIn -> builtIn.first } && it.key != "test" && it.key != "bench" }
            .orEmpty()

        val custom = customProfiles.map { (name, value) ->
            val description = value["inherits"]?.asString()?.let { "inherits $it" }
            node("profile", "profile:$name", name, description, manifest, LineLocator.findLine(lines, listOf("profile"), name))
        }
        // A built-in gets a target line only when the manifest declares its table. Otherwise it
        // points at the manifest with no line.
        val builtIn = profiles.map { (name, description) ->
            node("profile", "profile:$name", name, description, manifest, profileTable?.get(name)?.let { LineLocator.findLine(lines, listOf("profile"), name) })
        }
        // Built-ins always come before custom profiles.
        return builtIn + custom
    }

    private fun node(kind: String, id: String, label: String, detail: String?, file: String?, line: Int?) =
        BuildPanelNodeResponse(id, label, kind, description = detail, file = file, line = line)
}
