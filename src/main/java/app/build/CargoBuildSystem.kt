/*
 * Finds Cargo crates and checks them. discoverUnits reads the Cargo.toml, drops any crate whose
 * ancestor manifest declares a workspace, and names the unit from `[package].name`. createLaunch
 * runs `cargo check` over the workspace and all targets, and its short output goes to
 * CargoShortParser. createMetricsHook adds a CargoMeter. Every TOML read goes through one shared
 * mapper, and a parse failure counts as no manifest.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.CargoMeter
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * A [Tool] for Cargo projects: discovered on `Cargo.toml`, checked with
 * `cargo check`.
 */
internal class CargoBuildSystem : Tool {
    override val id = "cargo"
    override val label = "Cargo"
    override val installHint = "Languages › Rust › Rust toolchain › Install"
    override val extensions = setOf("Cargo.toml")
    override val icon = "cargo"

    override fun discoverUnits(
        root: String,
        files: ProjectFiles,
    ): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(root)
        // A manifest that can't be read yields no units.
        val toml = files.readText(root) ?: return emptyList()
        // Skip a crate when an ancestor directory's Cargo.toml declares a
        // workspace.
        val underWorkspace = files.ancestors(dir).drop(1).any { ancestor ->
            files.readText(ProjectFiles.join(ancestor, "Cargo.toml"))?.let(::parseToml)
                ?.has("workspace") == true
        }
        // An ancestor manifest that is missing or fails to parse doesn't count as a workspace, so
        // the crate is kept.
        if (underWorkspace) return emptyList()
        // Unit name: `[package].name`, else the directory's leaf name.
        val name =
            parseToml(toml)
                ?.path("package")
                ?.path("name")
                ?.takeIf { it.isString }
                ?.asString() ?: dir.substringAfterLast('/').ifEmpty { files.rootName() }
        // For example, `name = "foo"` under `[package]` gives "foo". A missing or non-string name
        // in dir "crates/bar" gives "bar".
        return listOf(BuildUnit(id, dir, root, name))
    }

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        locator: PathFinder,
    ): LaunchConfig {
        val cargo = locator.find("cargo")?.toString() ?: "cargo"
        // `--workspace` and `--all-targets` make one check cover every member and target.
        // `--message-format=short` prints the one-line messages the parser reads.
        return LaunchConfig(
            launch =
                RunLaunch(
                    args = listOf("check", "--workspace", "--all-targets", "--message-format=short"),
                    executable = cargo,
                ),
            provider = { CargoShortParser() },
        )
    }

    override fun createMetricsHook(
        unit: BuildUnit,
        files: ProjectFiles,
    ): MetricsHook = CargoMeter()

    /**
     * Malformed TOML becomes null rather than an exception, so callers treat it like a missing
     * manifest.
     */
    private fun parseToml(text: String): JsonNode? = runCatching { tomlMapper.readTree(text) }.getOrNull()

    private companion object {
        // Held in the companion, so every instance shares one mapper.
        val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }
}
