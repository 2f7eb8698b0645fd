package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.maven.MavenDeclared
import com.altatix.projectmodel.maven.MavenPom

/**
 * Maven build panel: a lifecycle section, the `<modules>` tree growing into the `pom.xml` each
 * module declares (nested), the declared `<plugins>`, and the `<dependencies>` grouped by scope
 * with each declared entry a leaf.
 */
class MavenPanel : SyncBuilder {
    override val kinds: Set<String> = setOf("maven")

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runs: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // The nearest mvnw at or above the project, else mvn from the PATH.
        val wrapper = getExtraFiles(project, files).firstOrNull()?.let { files.root().resolve(it).toString() } ?: "mvn"
        val loader = PomLoader(files)
        val pom = loader.loadPom(project.manifest)
        // Null sections are dropped, and the order of this list is the order the sections appear
        // in the panel.
        return listOfNotNull(
            RunConfigHelper.createSection("lifecycle", "Lifecycle", lifecycleNodes(project, wrapper)),
            RunConfigHelper.createSection("modules", "Modules", moduleNodes(project.dir, pom, loader, 0)),
            RunConfigHelper.createSection("plugins", "Plugins", pluginNodes(pom, project)),
            dependenciesNode(project, loader),
            RunConfigHelper.createRunnersSection(project.dir, runs) { isWrapperCommand(it) },
        )
    }

    /**
     * The filter keeps nested pom.xml files only: a top-level "pom.xml" has no leading slash, so
     * the root manifest is never listed twice. Any "target" directory segment excludes a file, so
     * "a/target/pom.xml" is dropped and "target-x/pom.xml" is kept.
     */
    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> =
        listOf(project.manifest) + files.listFiles(project.dir)
            .filter { it.endsWith("/pom.xml") && it.split('/').dropLast(1).all { seg -> seg != "target" } }
            .map { ProjectFiles.join(project.dir, it) }

    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> =
        files.ancestors(project.dir).map { ProjectFiles.join(it, "mvnw") }.filter { files.exists(it) }

    /** Modules declared by the project's `pom.xml`, as (module directory, loaded pom). */
    fun collectModulePoms(project: PanelProject, loader: PomLoader): List<Pair<String, MavenPom>> {
        val pom = loader.loadPom(project.manifest) ?: return emptyList()
        return loader.modulePoms(pom).map { ProjectFiles.parentDir(it.path) to it }
    }

    /** The build-lifecycle tasks, each an ad-hoc run bound to the resolved build command. */
    private fun lifecycleNodes(project: PanelProject, wrapper: String): List<BuildPanelNodeResponse> = phases.map { phase ->
        BuildPanelNodeResponse(
            id = "phase:$phase",
            name = phase,
            kind = "task",
            runConfiguration = RunConfigHelper.createRunConfiguration("${project.name}: $phase", project.dir, listOf(wrapper, phase), kind = "maven"),
        )
    }

    /**
     * The `<modules>` tree: each declared module is a node whose children grow into the `pom.xml`
     * it declares, so the panel mirrors the project's nesting rather than flattening it.
     */
    private fun moduleNodes(dir: String, pom: MavenPom?, loader: PomLoader, depth: Int): List<BuildPanelNodeResponse> {
        // The depth cap bounds the recursion when poms name each other as modules. Depths 0 to 8
        // are expanded, which is nine levels.
        if (pom == null || depth > 8) return emptyList()
        // Modules the loader cannot resolve to a path are skipped instead of shown broken.
        return pom.modules.mapNotNull result@{ declared ->
            val path = loader.resolvePath(pom, declared) ?: return@result null
            val name = ProjectFiles.parentDir(path)
            BuildPanelNodeResponse(
                id = "module:$name",
                name = declared.removeSuffix("/pom.xml").substringAfterLast('/'),
                kind = "module",
                description = name,
                file = path,
                line = pom.moduleLines[declared],
                children = moduleNodes(name, loader.loadPom(path), loader, depth + 1),
            )
        }
    }

    private fun pluginNodes(pom: MavenPom?, project: PanelProject): List<BuildPanelNodeResponse> =
        (pom?.plugins ?: emptyList()).map { p ->
            BuildPanelNodeResponse(id = "plugin:${p.name}", name = p.artifactId, kind = "package", description = p.groupId, file = project.manifest, line = p.line)
        }

    /**
     * The `<dependencies>` block of the project pom, grouped by scope, each a leaf, followed by a
     * nested node for every related pom (itself grouping its dependencies by scope).
     */
    private fun dependenciesNode(project: PanelProject, loader: PomLoader): BuildPanelNodeResponse? {
        // When the project pom cannot be loaded, the whole Dependencies section is left out.
        val pom = loader.loadPom(project.manifest) ?: return null
        val children = groupDependencies(loader, pom) +
            collectChildModulePoms(pom, loader).mapNotNull { (name, child) -> moduleTree(loader, name, child, 1) }
        return RunConfigHelper.createSection("dependencies", "Dependencies", children)
    }

    /** The poms the loader reaches from this pom, as (module name, loaded pom). */
    private fun collectChildModulePoms(pom: MavenPom, loader: PomLoader): List<Pair<String, MavenPom>> =
        loader.childModulePoms(pom).map { ProjectFiles.parentDir(it.path) to it }

    /** One module dependency group, rendered as a nested tree node; null when it has nothing to show. */
    private fun moduleTree(loader: PomLoader, name: String, pom: MavenPom, depth: Int): BuildPanelNodeResponse? {
        // This starts at depth 1, so levels 1 to 8 are expanded. A node at depth 8 still lists its
        // own dependencies.
        val nested = if (depth >= 8) emptyList() else collectChildModulePoms(pom, loader).mapNotNull { (n, p) -> moduleTree(loader, n, p, depth + 1) }
        val children = groupDependencies(loader, pom) + nested
        // Returning null lets the parent's mapNotNull drop poms that have no dependencies and no
        // nested poms.
        if (children.isEmpty()) return null
        return BuildPanelNodeResponse(id = "dependencies/$name", name = pom.artifactId ?: name.substringAfterLast('/'), kind = "module", description = name, file = pom.path, children = children)
    }

    /**
     * The pom path is part of the group id, so the same scope in different poms gets distinct ids.
     */
    private fun groupDependencies(loader: PomLoader, pom: MavenPom): List<BuildPanelNodeResponse> = pom.dependencies
        .groupBy { it.scope }
        .toSortedMap(scopeOrder)
        .map { (scope, deps) ->
            BuildPanelNodeResponse(id = "dependencies/${pom.path}/$scope", name = scope, kind = "group", description = "${deps.size}", children = deps.map { dep -> dependencyNode(pom, dep, loader) })
        }

    private fun dependencyNode(pom: MavenPom, dep: MavenDeclared, loader: PomLoader): BuildPanelNodeResponse {
        val version = loader.versionOf(pom, dep)
        // An unresolved placeholder is shown raw with a note, so "${x.version}" is shown as
        // "${x.version} (not set in this folder)". With no version, the text after the first ':'
        // of the first declaring entry is shown, or the whole entry if it has no ':'.
        val detail = when {
            version != null && !version.contains("\${") -> version
            version != null -> "$version (not set in this folder)"
            loader.externalVersionSources(pom).isNotEmpty() -> "from ${loader.externalVersionSources(pom).first().substringAfter(':')}"
            else -> "managed outside this folder"
        }
        // Path, line and name together keep repeated entries in one pom distinct.
        return BuildPanelNodeResponse(
            id = "dependency:${pom.path}:${dep.line}:${dep.name}",
            name = dep.name,
            kind = "dependency",
            description = detail,
            file = pom.path,
            line = dep.line,
            dependency = DependencyNodeResponse(
                name = dep.name,
                kind = "library",
                version = version?.takeIf { !it.contains("\${") },
                scope = dep.scope,
            ),
        )
    }

    private fun isWrapperCommand(args: List<String>): Boolean =
        args.firstOrNull() == "mvn" || "mvnw" in args

    /**
     * In scopeOrder, scopes not in the list rank as Int.MAX_VALUE and sort alphabetically after
     * "system". The alphabetical tie-break means distinct scopes never compare equal, so
     * toSortedMap never merges two groups.
     */
    private companion object {
        /** Phases offered in the lifecycle section. */
        val phases = listOf("clean", "validate", "compile", "test", "package", "verify", "install", "site", "deploy")

        /**
         * Display order for dependency groups: the listed scopes in that order, any other scope
         * after them, ties broken alphabetically.
         */
        val scopeOrder = Comparator<String> { a, b ->
            val primary = listOf("compile", "provided", "runtime", "test", "system")
            (primary.indexOf(a).let { if (it < 0) Int.MAX_VALUE else it })
                .compareTo(primary.indexOf(b).let { if (it < 0) Int.MAX_VALUE else it })
                .let { if (it != 0) it else a.compareTo(b) }
        }
    }
}
