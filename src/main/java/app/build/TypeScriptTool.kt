package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import tools.jackson.databind.JsonNode

/**
 * TypeScript: a unit is a directory holding a `tsconfig.json`.
 * "Build" means invoking `tsc` to catch type errors. `references` are not expanded into separate units:
 * `tsc` resolves a whole composite build from the root config with `-b`.
 */
internal class TypeScriptTool : Tool {
    override val id = "typescript"
    override val label = "TypeScript"
    override val icon = "typescript"

    // tsconfig.json is the unit marker.
    override val extensions = setOf("tsconfig.json")

    override val installHint = "npm install --save-dev typescript"

    override fun discoverUnits(root: String, files: ProjectFiles): List<BuildUnit> {
        val parent = ProjectFiles.parentDir(root)
        val text = files.readText(root) ?: return emptyList()
        // Another tsconfig.json lives under this config's directory.
        val nested = files.paths.any { other ->
            other != root && other.substringAfterLast('/') == "tsconfig.json" && (parent.isEmpty() || other.startsWith("$parent/"))
        }
        // This check scans every project file. With an empty parent (a config at the project
        // root), any other tsconfig.json counts as nested.
        if (nested) {
            // Then this config is a unit only when it carries one of the tsconfig keys; a file that cannot be
            // parsed is skipped.
            val config = text.parseJson()
            if (config == null || tsconfigKeys.none { config.has(it) }) return emptyList()
        }
        // A `name` that is missing or not a string falls back to the directory's last segment. For
        // a root-level config it falls back to the project name.
        val packageName = files.readText(ProjectFiles.join(parent, "package.json"))
            ?.parseJson()?.path("name")?.takeIf { it.isString }?.asString()
        val name = packageName ?: parent.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, parent, root, name))
    }

    // Resolve tsc, then run it; errors are the feedback.
    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        // Prefer a tsc from node_modules/.bin of the directories listed for this unit, else one the finder locates.
        val bin = files.ancestors(unit.dir)
            .map { ProjectFiles.join(it, "node_modules/.bin") }
            .firstOrNull { files.exists(ProjectFiles.join(it, "tsc")) }
        // bin is a project-relative path, so it is resolved against files.root(). As a last resort
        // the bare name "tsc" is used.
        val tsc = bin?.let { files.root().resolve(it).resolve("tsc").toString() }
            ?: finder.find("tsc")?.toString()
            ?: "tsc"
        // A solution-style config (object references and an empty `files`) is built with `-b`;
        // anything else is type-checked on its own without output.
        val config = files.readText(unit.manifest)?.parseJson()
        // Both conditions must hold. {"files": [], "references": [{"path": "./app"}]} gives `-b`,
        // but the same references without a `files` key give `--noEmit -p`.
        val composite = config?.let { json ->
            json.path("references").let { it.isArray && it.any { ref -> ref.isObject() } } &&
                json.path("files").let { it.isArray && it.isEmpty }
        } == true
        // `--pretty false` turns off tsc's coloured, context-quoting diagnostics, which leaves
        // plain text for the line parser.
        val args = if (composite) listOf("-b", "--pretty", "false") else listOf("--noEmit", "-p", "tsconfig.json", "--pretty", "false")
        return LaunchConfig(RunLaunch(executable = tsc, args = args), ::createParser)
    }

    // Artifacts are resolved against the unit's directory.
    override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook? = TypeScriptBuildPlugin(unit.dir)

    // Offers an install when no listed directory has tsc in node_modules/.bin and some package.json
    // depends on typescript.
    override fun createInvocation(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): ToolInvocation? {
        val dirs = files.ancestors(unit.dir)
        // If any listed directory already has tsc, no install is offered.
        if (dirs.any { files.exists(ProjectFiles.join(it, "node_modules/.bin/tsc")) }) return null
        // Without a package.json there is nothing to install.
        val dir = dirs.firstOrNull { files.exists(ProjectFiles.join(it, "package.json")) } ?: return null
        // typescript may be declared in any listed package.json, but the install uses the first
        // directory that holds one. path() on an absent block yields an empty node, so has()
        // returns false instead of failing.
        val typescript = dirs.any { dir ->
            files.readText(ProjectFiles.join(dir, "package.json"))?.parseJson()
                ?.let { manifest -> dependencyKeys.any { manifest.path(it).has("typescript") } } == true
        }
        if (!typescript) return null
        // The install command and its hint come from the project's package manager.
        val hint = PackageManagerInfo.installHint(dir, files)
        val pm = PackageManagerInfo.command(dir, files)
        // Falls back to the bare command name when the finder cannot locate it.
        val executable = finder.find(pm)?.toString() ?: pm
        return ToolInvocation(
            reason = "Its packages are not installed (no node_modules), so TypeScript would not find React, its types or tsc itself.",
            command = "$pm install",
            launch = RunLaunch(executable = executable, args = listOf("install")),
            cwd = dir,
            installHint = hint,
        )
    }

    /**
     * Malformed JSON becomes null instead of throwing, so callers treat it like an unreadable
     * file.
     */
    private fun String.parseJson(): JsonNode? = runCatching { Json.mapper.readTree(this) }.getOrNull()

    private fun createParser(): OutputParser = TscOutputParser()

    companion object {
        // Keys that mark a tsconfig as naming its own inputs or references.
        private val tsconfigKeys = listOf("include", "files", "references")

        // package.json blocks that may declare typescript.
        private val dependencyKeys = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
    }
}
