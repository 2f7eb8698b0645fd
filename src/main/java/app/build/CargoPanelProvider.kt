/*
 * Builds the build-tool panel for a Rust project by finding Cargo.toml manifests under the project
 * directory and parsing each into a CargoCrate whose targets are inferred from manifest tables and
 * file layout. buildNodes turns those crates into Tasks, Targets/Crates, Features, Dependencies
 * and runner sections, each backed by cargo run configurations. Dependency data comes from the
 * nearest Cargo.lock when one exists, resolved through CargoLockGraph against the crate's declared
 * dependencies; otherwise the manifest's dependency tables are listed as they stand. Dependency
 * nodes carry crate.key() as graphKey, and buildGraph and buildNodesFromGraph find the crate again
 * by that same key, so the key format must stay stable. Nothing is cached: each entry point calls
 * discoverCrates again and re-reads files.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.CargoLockGraph
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.CargoCrate
import com.altatix.compiler.structure.panel.CargoTarget
import com.altatix.compiler.structure.panel.PanelProject
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Build-tool panel for Rust workspaces: resolved dependency graph (Cargo.lock), features, targets, make/just, run configs.
 */
class CargoPanelProvider : SyncBuilder {
    override val kinds: Set<String> = setOf("cargo")

    /**
     * Both overrides only forward to the SyncBuilder defaults.
     */
    override fun getSyncLabel(project: PanelProject, files: ProjectFiles): String? = super.getSyncLabel(project, files)
    override fun getCommandName(project: PanelProject, files: ProjectFiles): String? = super.getCommandName(project, files)
    /**
     * Makefile and justfile paths come from the project alone, without consulting the file
     * snapshot.
     */
    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> =
        MakefileTargets.listMakefiles(project) + JustPanel.justfilePaths(project)

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // Crates are discovered once here and shared by the crates, features and dependencies
        // sections.
        val crates = discoverCrates(project, files)
        // The "files" key becomes the group of every target and crate node built from these
        // crates.
        val crateSections = buildCratesGroup(project, crates, key = "files")
        // Section order is tasks, root targets and other crates, features, dependencies, then
        // runners; sections that come back null are dropped.
        return buildList {
            addAll(listOfNotNull(buildTasksGroup(project, files)))
            addAll(crateSections)
            // The runners section keeps only run configurations whose command starts with "cargo".
            addAll(
                listOfNotNull(
                    buildFeaturesGroup(project, crates, files),
                    buildDependenciesGroup(crates, files),
                    RunConfigHelper.createRunnersSection(project.dir, runConfigs) { cmd -> cmd.firstOrNull() == "cargo" },
                ),
            )
        }
    }

    override fun buildGraph(project: PanelProject, files: ProjectFiles, key: String): DependencyGraph? {
        // The root crate's key is "." because its dir is empty, so the lookup matches graphKey
        // values from buildDependenciesGroup; null comes back for an unknown key or a crate
        // without a readable lock.
        val crate = discoverCrates(project, files).firstOrNull { it.key() == key } ?: return null
        return resolveDependencyGraph(crate, files)
    }

    override fun buildNodesFromGraph(
        project: PanelProject,
        files: ProjectFiles,
        key: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        // An unknown key falls back to the SyncBuilder default rather than returning an empty
        // list.
        val crate = discoverCrates(project, files).firstOrNull { it.key() == key } ?: return super.buildNodesFromGraph(project, files, key, graph)
        val lock = crate.findCargoLock(files)
        // Declared entries are read only when a lock exists; each maps a dependency name to its
        // requested form and an optional manifest line.
        val declared = lock?.let { loadDeclaredDependencies(crate, it, files) }.orEmpty()
        // A dependency found in the declared map gets a Declared location in the crate's manifest,
        // so its tree node can point at the line where it is declared.
        return DependencyTrees.buildTrees(graph, key, mode = "files") { name -> declared[name]?.let { (_, line) -> DependencyTrees.Declared(crate.manifest, line) } }
    }

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        val paths = buildList {
            // The project manifest comes first, so distinct keeps it at the head of the list.
            add(project.manifest)
            val crates = discoverCrates(project, files)
            addAll(crates.map { it.manifest })
            // Each distinct lock also contributes the Cargo.toml beside it, since
            // loadDeclaredDependencies reads that file as the root manifest.
            addAll(crates.mapNotNull { it.findCargoLock(files) }.distinct().flatMap { lock -> listOf(lock, ProjectFiles.join(ProjectFiles.parentDir(lock), "Cargo.toml")) })
            addAll(listOfNotNull(
                MakefileTargets.findMakefile(project, files),
                JustPanel.findJustfile(project, files),
            ))
        }
        // distinct keeps first occurrences, e.g. a root Cargo.toml reached both as
        // project.manifest and as a lock sibling appears once.
        return paths.distinct()
    }

    private fun buildTasksGroup(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        // Make and just nodes come before the cargo tasks in the section.
        val nested = listOfNotNull(MakefileTargets.makeTargetsNode(project, files), JustPanel.buildJustNode(project, files))
        // Each task runs in the project dir; "build release" gives description "cargo build
        // --workspace --release" and the run configuration name "<project>: cargo build release".
        val tasks = taskCommands.map { (name, args) ->
            BuildPanelNodeResponse(
                "task:$name", name, "task", (listOf("cargo") + args).joinToString(" "),
                runConfiguration = RunConfigHelper.createRunConfiguration("${project.name}: cargo $name", project.dir, listOf("cargo") + args, "cargo", envVars),
            )
        }
        return RunConfigHelper.createSection("tasks", "Tasks", nested + tasks)
    }

    private fun buildFeaturesGroup(project: PanelProject, crates: List<CargoCrate>, files: ProjectFiles): BuildPanelNodeResponse? {
        // A crate joins the list only if its manifest is readable and yields at least one feature
        // node.
        val members = crates.mapNotNull { crate -> files.readText(crate.manifest)?.let { FeatureProfileNodes.featureNodes(crate, it).takeIf(List<BuildPanelNodeResponse>::isNotEmpty)?.let { features -> crate to features } } }
        // The project manifest text may be null here, and profileNodes receives it as is.
        val profiles = FeatureProfileNodes.profileNodes(project.manifest, files.readText(project.manifest))
        // The Features section is omitted when no crate has feature nodes and the profile count
        // does not exceed FeatureProfileNodes.profileCount.
        if (members.isEmpty() && profiles.size <= FeatureProfileNodes.profileCount) return null
        // With a single crate its feature nodes sit directly under the section; with several
        // crates each gets a package node whose description is its dir, or null for the root
        // crate's empty dir.
        val manifestFeatures = if (crates.size == 1) {
            members.singleOrNull()?.second.orEmpty()
        } else {
            members.map { (crate, features) ->
                BuildPanelNodeResponse("features:${crate.dir}", crate.name, "package", crate.dir.ifEmpty { null }, file = crate.manifest, children = features)
            }
        }
        // The Profiles group always leads the section, with its node count as the description.
        val profileGroup = BuildPanelNodeResponse("profiles", "Profiles", "group", profiles.size.toString(), file = project.manifest, children = profiles)
        return RunConfigHelper.createSection("features", "Features", listOf(profileGroup) + manifestFeatures)
    }

    private fun buildDependenciesGroup(crates: List<CargoCrate>, files: ProjectFiles): BuildPanelNodeResponse? {
        // Lock-resolved graphs take priority: once any crate resolves, only resolved crates are
        // listed, and crates without a lock are left out.
        val resolved = crates.mapNotNull { crate -> resolveDependencyGraph(crate, files)?.let { crate to it } }
        if (resolved.isNotEmpty()) {
            val nodes = resolved.map { (crate, graph) ->
                BuildPanelNodeResponse(
                    id = "resolved:${crate.key()}",
                    name = crate.name,
                    kind = "configuration",
                    description = listOfNotNull(crate.dir.takeIf { crates.size > 1 && it.isNotEmpty() }, DependencyTrees.summarize(graph)).joinToString(" · "),
                    file = crate.manifest,
                    graphKey = crate.key(),
                )
            }
            return RunConfigHelper.createSection("dependencies", "Dependencies", nodes)
        }

        // This manifest-only listing runs only when no crate could be resolved from a lock.
        val manifest = crates.map { crate ->
            val deps = files.readText(crate.manifest)?.let { ManifestDependencies.toPanelNodes(crate.manifest, it) } ?: emptyList()
            crate to deps
        }.filter { (_, deps) -> deps.isNotEmpty() }
        // The same flattening rule as for features: one crate lists its dependencies directly,
        // several crates get one package node each.
        val children = if (crates.size == 1) {
            manifest.singleOrNull()?.second.orEmpty()
        } else {
            manifest.map { (crate, deps) ->
                BuildPanelNodeResponse("dependencies:${crate.dir}", crate.name, "package", crate.dir.ifEmpty { null }, file = crate.manifest, children = deps)
            }
        }
        return RunConfigHelper.createSection("dependencies", "Dependencies", children)
    }

    // ── Graph resolution ─────────────────────────────────────────────────────

    private fun resolveDependencyGraph(crate: CargoCrate, files: ProjectFiles): DependencyGraph? {
        // A missing lock or unreadable lock text disables resolution for this crate.
        val lock = crate.findCargoLock(files) ?: return null
        val lockFile = files.readText(lock) ?: return null
        // Only the requested form of each declared dependency is passed on; manifest line numbers
        // are dropped.
        return CargoLockGraph.resolve(lockFile, crate.name, loadDeclaredDependencies(crate, lock, files).mapValues { (_, value) -> value.first })
    }

    private fun loadDeclaredDependencies(crate: CargoCrate, lock: String, files: ProjectFiles): Map<String, Pair<CargoLockGraph.Asked, Int?>> {
        val manifest = files.readText(crate.manifest) ?: return emptyMap()
        // The root manifest is the Cargo.toml in the lock's directory, which is the crate's own
        // manifest when the lock sits beside it, and may be null.
        val rootManifest = files.readText(ProjectFiles.join(ProjectFiles.parentDir(lock), "Cargo.toml"))
        return ManifestDependencies.toDependencyMap(manifest, rootManifest)
    }

    /**
     * The first entry from ancestors(dir) with an existing Cargo.lock wins, so the nearest lock
     * is used. Null when no entry has one, which turns off graph resolution for
     * the crate.
     */
    private fun CargoCrate.findCargoLock(files: ProjectFiles): String? =
        files.ancestors(dir).map { ProjectFiles.join(it, "Cargo.lock") }.firstOrNull(files::exists)

    // ── Discovery ────────────────────────────────────────────────────────────

    fun discoverCrates(project: PanelProject, files: ProjectFiles): List<CargoCrate> {
        // The root Cargo.toml is added explicitly because the "/Cargo.toml" filter cannot match a
        // bare root-relative "Cargo.toml".
        val candidates = buildList {
            add(ProjectFiles.join(project.dir, "Cargo.toml"))
            // Listed paths are relative to the project dir; after sorting, only the first 300
            // manifests in lexical order are kept.
            files.listFiles(project.dir)
                .filter { it.endsWith("/Cargo.toml") && !PathFilter.isExcluded(it) }
                .sorted().take(300).mapTo(this) { ProjectFiles.join(project.dir, it) }
        }.distinct()
        // Candidates that are missing, fail to parse or have no package name are dropped, so a
        // manifest without a [package] table gives no crate.
        return candidates.mapNotNull { parseCrate(it, files) }
    }

    private fun parseCrate(manifestPath: String, files: ProjectFiles): CargoCrate? {
        // Parse failures are swallowed and treated the same as a missing file.
        val toml = files.readText(manifestPath) ?: return null
        val root = runCatching { tomlMapper.readTree(toml) }.getOrNull() ?: return null
        val packageName = root.path("package").path("name").asString()?.takeIf(String::isNotBlank) ?: return null
        val dir = ProjectFiles.parentDir(manifestPath)
        // These paths are relative to the crate dir, so checks use forms like "src/lib.rs".
        val allFiles = files.listFiles(dir).toSet()
        val relative = { rel: String -> ProjectFiles.join(dir, rel) }
        val targets = mutableListOf<CargoTarget>()

        val libSection = root.path("lib")
        // A library target exists when [lib] sets a path, when a [lib] table is present at all, or
        // when src/lib.rs exists.
        if (libSection.path("path").asString()?.isNotBlank() == true || libSection.isObject || allFiles.contains("src/lib.rs")) {
            val kind = if (libSection.path("proc-macro").asBoolean(false)) "proc-macro" else "lib"
            // Without an explicit name, hyphens become underscores, so package "my-crate" gives
            // library "my_crate".
            val name = libSection.path("name").asString()?.takeIf(String::isNotBlank) ?: packageName.replace('-', '_')
            // The path stays null when [lib] exists but neither a path nor src/lib.rs is found.
            val path = libSection.path("path").asString()?.takeIf(String::isNotBlank)?.let(relative)
                ?: ("src/lib.rs".takeIf(allFiles::contains)?.let(relative))
            targets += CargoTarget(kind, name, path)
        }

        // Binaries are keyed by name, so explicit and discovered entries with the same name
        // collapse into one target.
        val binTargets = linkedMapOf<String, String?>()

        // After sortedBy, distinctBy keeps the first file for each name, e.g. "src/bin/foo.rs"
        // versus "src/bin/foo/main.rs"; binaries use putIfAbsent, so earlier entries win.
        fun sourceTargets(baseDir: String, kind: String) = allFiles
            .mapNotNull { file -> inferTargetName(baseDir, file)?.let { it to relative(file) } }
            .sortedBy { it.first }
            .distinctBy { it.first }
            .forEach { (name, path) ->
                if (kind == "bin") binTargets.putIfAbsent(name, path) else targets += CargoTarget(kind, name, path)
            }

        // Registered before the [[bin]] entries so that a [[bin]] with the package name and no
        // path inherits src/main.rs.
        if ("src/main.rs" in allFiles) binTargets[packageName] = relative("src/main.rs")
        val binSection = root.path("bin")
        val binEntries = if (binSection.isArray) binSection.toList() else emptyList()
        for (entry in binEntries) {
            val name = entry.path("name").asString()?.takeIf(String::isNotBlank) ?: continue
            // A [[bin]] without a path keeps any path already known for that name, otherwise null.
            val path = entry.path("path").asString()?.takeIf(String::isNotBlank)?.let(relative) ?: binTargets[name]
            binTargets[name] = path
        }
        // Discovered binaries come after the explicit ones and never overwrite them.
        sourceTargets("src/bin", "bin")
        sourceTargets("tests", "test")
        sourceTargets("examples", "example")
        sourceTargets("benches", "bench")
        binTargets.forEach { (name, path) -> targets += CargoTarget("bin", name, path) }
        // The build script always gets the fixed target name "build-script-build".
        if ("build.rs" in allFiles) targets += CargoTarget("custom-build", "build-script-build", relative("build.rs"))

        return CargoCrate(packageName, dir, manifestPath, targets)
    }

    /**
     * Accepts a direct file or a one-level main.rs: "tests/api.rs" gives "api",
     * "src/bin/tool/main.rs" gives "tool", and "tests/a/b/main.rs" or "tests/util/mod.rs" give
     * null.
     */
    private fun inferTargetName(base: String, file: String): String? {
        if (!file.startsWith("$base/")) return null
        val rel = file.removePrefix("$base/")
        if (!rel.contains('/') && rel.endsWith(".rs")) return rel.removeSuffix(".rs")
        return if (rel.count { it == '/' } == 1 && rel.endsWith("/main.rs")) rel.substringBefore('/') else null
    }

    // ── Sections & nodes ─────────────────────────────────────────────────────

    fun buildCratesGroup(project: PanelProject, crates: List<CargoCrate>, key: String): List<BuildPanelNodeResponse> {
        // The root crate is the one whose manifest sits directly in the project dir.
        val rootCrate = crates.firstOrNull { it.dir == project.dir }
        // Identity comparison removes only the chosen root crate instance; the rest are ordered by
        // dir.
        val others = crates.filter { it !== rootCrate }.sortedBy(CargoCrate::dir)
        // The Targets section appears only when the project dir itself holds a package.
        return listOfNotNull(
            rootCrate?.let { crate ->
                RunConfigHelper.createSection("targets", "Targets", crate.buildTargetGroups(key), group = key)
            },
            RunConfigHelper.createSection("crates", "Crates", others.map { crate ->
                BuildPanelNodeResponse("crate:${crate.dir}", crate.name, "package", crate.dir, file = crate.manifest, group = key, children = crate.buildTargetGroups(key))
            }, group = key),
        )
    }

    /**
     * The empty root dir maps to "." so that ids and graph keys are never blank.
     */
    private fun CargoCrate.key() = dir.ifEmpty { "." }

    /**
     * Groups follow the targetKinds order (bin, lib, proc-macro, ...), a kind not listed sorts
     * after all listed ones, and targets are sorted by name within each group.
     */
    private fun CargoCrate.buildTargetGroups(source: String): List<BuildPanelNodeResponse> =
        targets.groupBy { it.kind }
            .toSortedMap(compareBy { targetKinds.indexOf(it).let { index -> if (index < 0) targetKinds.size else index } })
            .map { (kind, members) ->
                BuildPanelNodeResponse(
                    id = "targets/$dir/$kind", name = kind, kind = "group", group = source,
                    children = members.sortedBy { it.name }.map { target ->
                        BuildPanelNodeResponse(
                            id = "target:$dir:$kind:${target.name}", name = target.name, kind = "target",
                            description = kind, file = target.file, group = source,
                            runConfiguration = runCommandFor(kind, target.name)?.let { command ->
                                RunConfigHelper.createRunConfiguration("$name: ${target.name}", dir, command, "cargo", envVars)
                            },
                        )
                    },
                )
            }

    /**
     * Library and proc-macro targets both map to "cargo build --lib", and custom-build gets no run
     * configuration; commands run in the crate's dir.
     */
    private fun runCommandFor(kind: String, name: String): List<String>? = when (kind) {
        "bin" -> listOf("cargo", "run", "--bin", name)
        "test" -> listOf("cargo", "test", "--test", name)
        "bench" -> listOf("cargo", "bench", "--bench", name)
        "example" -> listOf("cargo", "run", "--example", name)
        "lib", "proc-macro" -> listOf("cargo", "build", "--lib")
        else -> null
    }

    companion object {
        /**
         * This order sets the order of target groups in the panel.
         */
        private val targetKinds = listOf("bin", "lib", "proc-macro", "test", "example", "bench", "custom-build")
        /**
         * These variables are applied to every run configuration created here.
         */
        val envVars = mapOf("CARGO_TERM_COLOR" to "always", "RUST_BACKTRACE" to "1")
        /**
         * Each pair is a display name and the arguments that follow "cargo".
         */
        private val taskCommands = listOf(
            "build" to listOf("build", "--workspace"),
            "build release" to listOf("build", "--workspace", "--release"),
            "check" to listOf("check", "--workspace", "--all-targets"),
            "test" to listOf("test", "--workspace"),
            "clippy" to listOf("clippy", "--workspace", "--all-targets"),
            "fmt" to listOf("fmt", "--all"),
            "doc" to listOf("doc", "--workspace", "--no-deps"),
            "clean" to listOf("clean"),
            "update" to listOf("update"),
        )
        val excludedDirs = setOf("target", "node_modules", "vendor", ".git")
        /**
         * A single mapper is shared by every parseCrate call.
         */
        private val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }
}
