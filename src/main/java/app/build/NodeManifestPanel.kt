package app.build

import com.altatix.client.Json
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.YarnLockGraph
import com.altatix.compiler.structure.panel.PackageJsonDependencies
import com.altatix.compiler.structure.panel.PanelProject
import tools.jackson.databind.JsonNode

/**
 * Build panel for Node/TypeScript projects, read from `package.json` and the
 * lockfiles. `scripts` become run configurations; workspaces expand into
 * per-package nodes; dependencies come from the lockfile when one exists, or
 * from the `package.json` declarations otherwise.
 */
class NodeManifestPanel(private val finder: PackageManagerLocator = PackageManagerLocator()) : SyncBuilder {

    override val kinds = setOf("node", "typescript")

    override fun buildNodes(project: PanelProject, files: ProjectFiles, runConfigs: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
        val pkgPath = ProjectFiles.join(project.dir, "package.json")
        val raw = files.readText(pkgPath)
        val pkg = raw?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }

        // The root uses an empty prefix, so its script ids look like "script:build", while
        // workspace packages pass "$dir:" and get ids such as "script:packages/ui:build"; this
        // keeps same-named scripts in different packages from colliding.
        val scripts = scriptNodes(pkgPath, project.dir, "", files)

        // Workspace expansion runs only when the root manifest has a "workspaces" key or a
        // pnpm-workspace.yaml exists beside it; an unreadable or invalid root manifest leaves pkg
        // null, so only the pnpm file can trigger it then.
        val packages = if (pkg?.get("workspaces") != null || files.exists(ProjectFiles.join(project.dir, "pnpm-workspace.yaml"))) {
            // listFiles yields paths relative to project.dir, and the "/package.json" suffix test
            // skips the bare root "package.json"; sorting keeps the order stable and at most 300
            // packages are kept.
            files.listFiles(project.dir).filter { it.endsWith("/package.json") && !PathFilter.isExcluded(it) }.sorted().take(300).map { rel ->
                val dir = ProjectFiles.join(project.dir, ProjectFiles.parentDir(rel))
                val path = ProjectFiles.join(dir, "package.json")
                // A missing, unparsable or nameless manifest falls back to the directory's last
                // segment, so "packages/ui" is shown as "ui".
                val name = files.readText(path)?.let { runCatching { Json.mapper.readTree(it).get("name")?.asString() }.getOrNull() }
                BuildPanelNodeResponse(
                    id = "package:$dir",
                    name = name ?: dir.substringAfterLast('/'),
                    kind = "package",
                    description = ProjectFiles.parentDir(rel),
                    file = path,
                    children = scriptNodes(path, dir, "$dir:", files),
                )
            }
        } else emptyList()

        val scriptsSection = RunConfigHelper.createSection("scripts", "Scripts", scripts)
        val packagesSection = RunConfigHelper.createSection("packages", "Packages", packages)

        // Each package node's file is "<dir>/package.json", so parentDir recovers the package
        // directory; the root comes first and is followed by the workspace packages in sorted
        // order.
        val dirs = listOf(project.dir) + packages.mapNotNull { it.file?.let(ProjectFiles::parentDir) }
        val dependenciesSection = buildDependencyNodes(project, files, dirs)

        val runConfigSection = RunConfigHelper.createRunnersSection(project.dir, runConfigs) {
            // Only run configurations whose command's first token is one of these package runners
            // are kept for this section.
            it.firstOrNull() in setOf("npm", "pnpm", "yarn", "bun", "npx")
        }

        // listOfNotNull drops any section that came back null.
        return listOfNotNull(scriptsSection, packagesSection, dependenciesSection, runConfigSection)
    }

    override fun getCommandName(project: PanelProject, files: ProjectFiles): String? {
        val pkgPath = ProjectFiles.join(project.dir, "package.json")
        val raw = files.readText(pkgPath) ?: return null
        val pkg = runCatching { Json.mapper.readTree(raw).get("scripts") }.getOrNull() ?: return null
        // This mirrors scriptNodes, which keeps only string-valued scripts, so a command name is
        // reported only when at least one script node could be built.
        if (!pkg.isObject || pkg.properties().none { it.value.isString }) return null
        return finder.locate(pkgPath, files)
    }

    /**
     * The root manifests, every package.json below the project and the
     * lockfile governing the project.
     */
    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> {
        val manifests = files.listFiles(project.dir)
            .filter { it.endsWith("/package.json") && !PathFilter.isExcluded(it) }
            .map { ProjectFiles.join(project.dir, it) }
        return buildList {
            // The root manifest and pnpm-workspace.yaml are listed without an existence check,
            // while the nested manifests come from the actual file listing.
            add(ProjectFiles.join(project.dir, "package.json"))
            add(ProjectFiles.join(project.dir, "pnpm-workspace.yaml"))
            addAll(manifests)
            // The lockfile may sit in a directory other than project.dir, because findLockfile
            // searches every directory that ancestors lists.
            findLockfile(project.dir, files)?.let(::add)
        }
    }

    /**
     * Files named in [NodeLockfileNames] that exist in the listed directories
     * past the first, plus those found anywhere below the project.
     */
    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> {
        // drop(1) skips the first directory ancestors yields, and only lockfile names that
        // actually exist in the remaining directories are kept.
        val nested = files.ancestors(project.dir).drop(1)
            .flatMap { dir -> NodeLockfileNames.names().map { ProjectFiles.join(dir, it) } }
            .filter(files::exists)
        // Lockfiles nested anywhere below the project are matched by their bare file name, and
        // excluded paths are ignored.
        val adopted = files.listFiles(project.dir)
            .filter { rel -> NodeLockfileNames.names().contains(rel.substringAfterLast('/')) && !PathFilter.isExcluded(rel) }
            .map { ProjectFiles.join(project.dir, it) }
        return nested + adopted
    }

    /**
     * A graphKey of "." stands for the root; it is turned back into the empty path that
     * ProjectFiles.join treats as the project root.
     */
    override fun buildGraph(project: PanelProject, files: ProjectFiles, dir: String): DependencyGraph? =
        loadGraph(if (dir == ".") "" else dir, files)

    override fun buildNodesFromGraph(project: PanelProject, files: ProjectFiles, dir: String, graph: DependencyGraph): List<BuildPanelNodeResponse> {
        val localDir = if (dir == ".") "" else dir
        val manifest = ProjectFiles.join(localDir, "package.json")
        // The map runs from dependency name to its line in package.json; if a name is declared in
        // several tables, associate keeps the last one.
        val declaredLines = files.readText(manifest)
            ?.let(PackageJsonDependencies::parseDependencies)
            .orEmpty().associate { it.name to it.line }
        // Packages that are not declared in this manifest get no Declared link, so only direct
        // dependencies point back into package.json.
        return DependencyTrees.buildTrees(graph, dir, "files") { name ->
            declaredLines[name]?.let { line -> DependencyTrees.Declared(manifest, line) }
        }
    }

    override fun getSyncLabel(project: PanelProject, files: ProjectFiles): String? = super.getSyncLabel(project, files)

    /**
     * Dependencies section: one entry per directory with a lockfile graph;
     * when no directory has one, the declared dependencies of each
     * `package.json` instead.
     */
    private fun buildDependencyNodes(project: PanelProject, files: ProjectFiles, dirs: List<String>): BuildPanelNodeResponse? {
        // Directories without a lockfile drop out here, and several workspace directories can
        // share one root lockfile, each getting its own graph scoped by loadGraph.
        val graphs = dirs.mapNotNull { dir -> loadGraph(dir, files)?.let { dir to it } }
        if (graphs.isNotEmpty()) {
            // The root dir is empty, so "." stands in for it in both id and graphKey; graphKey
            // later comes back to buildGraph, which maps "." back to "".
            val children = graphs.map { (dir, graph) ->
                BuildPanelNodeResponse(
                    id = "resolved:${dir.ifEmpty { "." }}",
                    name = packageName(dir, files),
                    kind = "configuration",
                    description = listOfNotNull(if (dir != project.dir) dir else null, DependencyTrees.summarize(graph)).joinToString(" · "),
                    file = ProjectFiles.join(dir, "package.json"),
                    graphKey = dir.ifEmpty { "." },
                )
            }
            return RunConfigHelper.createSection("dependencies", "Dependencies", children)
        }
        // This fallback runs only when no directory had a lockfile graph; directories with no
        // readable manifest or no declared dependencies are dropped.
        val declared = dirs.mapNotNull { dir ->
            val manifest = ProjectFiles.join(dir, "package.json")
            files.readText(manifest)?.let(PackageJsonDependencies::parseDependencies)?.takeIf { it.isNotEmpty() }
                ?.let { dir to PackageJsonDependencies.buildPanelNodes(manifest, it) }
        }
        // If declared is empty, children is an empty list.
        val children = if (declared.size == 1 && declared[0].first == project.dir) {
            // Common single-package case - skip the extra nesting level.
            declared[0].second
        } else {
            declared.map { (dir, nodes) ->
                BuildPanelNodeResponse(
                    id = "dependencies:$dir",
                    name = packageName(dir, files),
                    kind = "package",
                    description = dir.ifEmpty { null },
                    file = ProjectFiles.join(dir, "package.json"),
                    children = nodes,
                )
            }
        }
        return RunConfigHelper.createSection("dependencies", "Dependencies", children)
    }

    /**
     * When there is no usable name, the last path segment is used, and the root, whose dir is
     * empty, uses files.rootName().
     */
    private fun packageName(dir: String, files: ProjectFiles): String =
        files.readText(ProjectFiles.join(dir, "package.json"))
            ?.let { runCatching { Json.mapper.readTree(it).get("name")?.asString() }.getOrNull() }
            ?: dir.substringAfterLast('/').ifEmpty { files.rootName() }

    /** Parse the lockfile governing [dir], or null when none is present. */
    private fun loadGraph(dir: String, files: ProjectFiles): DependencyGraph? {
        val lockfile = findLockfile(dir, files) ?: return null
        val raw = files.readText(lockfile) ?: return null
        val lockDir = ProjectFiles.parentDir(lockfile)
        // The project path is made relative to the lockfile's directory: for dir "apps/web" and
        // lockfile "apps/package-lock.json", lockDir is "apps" and projectDir becomes "web"; when
        // lockDir is empty, dir is used unchanged.
        val projectDir = if (lockDir.isEmpty()) dir else dir.removePrefix(lockDir).removePrefix("/")
        // Parsing is dispatched on the lockfile name; since findLockfile only returns names from
        // lockFileNames, the else branch handles yarn.lock. pnpm needs "." rather than an empty
        // path for the root.
        return when (lockfile.substringAfterLast('/')) {
            "package-lock.json" -> PackageLockParser.buildGraph(raw, projectDir)
            "pnpm-lock.yaml" -> PnpmLockParser.parse(raw, projectDir.ifEmpty { "." })
            "bun.lock" -> BunLockParser.parse(raw, projectDir)
            else -> YarnLockGraph.build(raw, projectDir, ownDependencies(dir, files), workspacePackageNames(lockDir, files)) {
                // For workspace packages, the callback joins its argument onto lockDir before
                // reading that package's own dependencies.
                ownDependencies(ProjectFiles.join(lockDir, it), files)
            }
        }
    }

    /**
     * A directory with no readable package.json yields an empty list rather than null.
     */
    private fun ownDependencies(dir: String, files: ProjectFiles): List<YarnLockGraph.Own> =
        files.readText(ProjectFiles.join(dir, "package.json"))?.let(PackageJsonDependencies::parseDependencies).orEmpty().map {
            YarnLockGraph.Own(
                name = it.name,
                kind = PackageJsonDependencies.TABLE_KINDS[it.table], range = it.range,
            )
        }

    /**
     * The result maps each package name to its directory relative to dir; manifests that are
     * unreadable or have no name are skipped, and if two share a name, toMap keeps the last.
     */
    private fun workspacePackageNames(dir: String, files: ProjectFiles): Map<String, String> =
        files.listFiles(dir).filter { it.endsWith("/package.json") && !PathFilter.isExcluded(it) }.mapNotNull { rel ->
            val text = files.readText(ProjectFiles.join(dir, rel)) ?: return@mapNotNull null
            val name = runCatching { Json.mapper.readTree(text).get("name")?.asString() }.getOrNull() ?: return@mapNotNull null
            name to ProjectFiles.parentDir(rel)
        }.toMap()

    /**
     * The lockfile governing [dir]: the first one found across the
     * directories listed for it.
     */
    private fun findLockfile(dir: String, files: ProjectFiles): String? {
        for (current in files.ancestors(dir)) {
            // Within one directory, the order of lockFileNames decides precedence, so
            // package-lock.json wins over pnpm-lock.yaml, yarn.lock and bun.lock; the first
            // directory holding any of them ends the search.
            lockFileNames.map { ProjectFiles.join(current, it) }.firstOrNull(files::exists)?.let { return it }
        }
        return null
    }

    private fun scriptNodes(path: String, dir: String, prefix: String, files: ProjectFiles): List<BuildPanelNodeResponse> {
        val raw = files.readText(path) ?: return emptyList()
        val scripts = runCatching { Json.mapper.readTree(raw).get("scripts") }.getOrNull() ?: return emptyList()
        // A "scripts" value that is not an object, such as an array or a string, produces no
        // nodes.
        if (!scripts.isObject) return emptyList()
        // The package manager is looked up once per manifest and reused as the program for every
        // script, each running as "<program> run <script>".
        val program = finder.locate(path, files)
        // The label prefix is the directory's last segment, or the root name for the project root,
        // giving labels like "ui: build".
        val projectName = dir.substringAfterLast('/').ifEmpty { files.rootName() }
        // Non-string script values are skipped, and at most 200 scripts are kept, in the order
        // they appear in the object.
        return scripts.properties().filter { it.value.isString }.take(200).map { entry ->
            BuildPanelNodeResponse(
                id = "script:$prefix${entry.key}",
                name = entry.key,
                kind = "script",
                description = entry.value.asString(),
                runConfiguration = RunConfigHelper.createRunConfiguration("$projectName: ${entry.key}", dir, listOf(program, "run", entry.key), "node", mapOf("FORCE_COLOR" to "1")),
                file = path,
                line = JsonPositions.lineOf(raw, listOf("scripts", entry.key)),
            )
        }
    }

    private companion object {
        /**
         * The list order sets lockfile precedence inside a single directory in findLockfile.
         */
        val lockFileNames = listOf("package-lock.json", "pnpm-lock.yaml", "yarn.lock", "bun.lock")
    }
}
