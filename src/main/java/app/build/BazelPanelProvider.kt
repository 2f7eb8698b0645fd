/*
 * Builds the BUILD-panel tree for a Bazel project from files read through ProjectFiles. buildNodes
 * loads targets once and shares them between the Tasks section and the Targets/Tests sections. It
 * then adds a Dependencies section parsed from MODULE.bazel and a runners section holding only
 * bazel or bazelisk run configurations. loadTargets parses each BUILD file as Starlark, keeps each
 * rule's `actual` attribute as an alias, and lets BazelTargetResolver fill in each target's
 * `runs`. Every runnable node gets a run configuration whose command starts with `bazel` and runs
 * in the project directory.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.bazel.BazelTarget
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.sourceparser.bazel.ModuleFile

/** BUILD-panel section for Bazel packages: `bazel` tasks, run targets, packages, and dependencies. */
class BazelPanelProvider : SyncBuilder {

    override val kinds = setOf("bazel")

    /**
     * Null Makefile and justfile lookups are dropped. MODULE.bazel and .bazelversion are listed
     * whether or not they exist, followed by the capped BUILD file list.
     */
    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> =
        listOfNotNull(
            project.manifest,
            MakefileTargets.findMakefile(project, files),
            JustPanel.findJustfile(project, files),
        ) +
            listOf("MODULE.bazel", ".bazelversion").map { ProjectFiles.join(project.dir, it) } +
            listPackageFiles(project, files)

    /**
     * Unlike the manifest list, this includes every Makefile and justfile path, not just the one
     * that was found.
     */
    override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> =
        listPackageFiles(project, files) + MakefileTargets.listMakefiles(project) + JustPanel.justfilePaths(project)

    /**
     * Each pair is (package dir, BUILD file path relative to the project dir), as loadTargets
     * destructures it. The 2000 cap is the same as in loadTargets, so both cover the same files
     * for the same listing.
     */
    fun listPackageFiles(
        project: PanelProject,
        files: ProjectFiles,
    ): List<String> = BazelBuildFiles.pairDirsWithBuildFiles(files.listFiles(project.dir))
        .take(2000)
        .map { ProjectFiles.join(project.dir, it.second) }

    override fun buildNodes(
        project: PanelProject,
        files: ProjectFiles,
        runConfigs: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val targets = loadTargets(project, files)
        // Sections come in this order: Tasks, then Targets and Tests grouped under "files", then
        // Dependencies and runners; null sections are omitted. A run configuration with an empty
        // command has a null first element, so it never matches the executables set.
        return listOfNotNull(buildTasksNode(project, files, targets)) +
            targetNodes(project, targets, "files") +
            listOfNotNull(
                dependencyNode(project, files),
                RunConfigHelper.createRunnersSection(project.dir, runConfigs) { it.firstOrNull() in bazelExecutables },
            )
    }

    private fun buildTasksNode(
        project: PanelProject,
        files: ProjectFiles,
        targets: List<BazelTarget>,
    ): BuildPanelNodeResponse? {
        // Of the six presets, "mod graph" is dropped when the file is absent, leaving five.
        val hasModule = files.exists(
            ProjectFiles.join(project.dir, "MODULE.bazel"),
        )
        // `mod` commands need a MODULE.bazel file
        val tasks = commandPresets.filter { (label, _) ->
            hasModule || !label.startsWith("mod ")
        }.map { (label, args) ->
                BuildPanelNodeResponse(
                    id = "task:$label",
                    name = label,
                    kind = "task",
                    description = (listOf("bazel") + args).joinToString(" "),
                    runConfiguration = RunConfigHelper.createRunConfiguration(
                        "${project.name}: bazel $label",
                        project.dir,
                        listOf("bazel") + args,
                        "bazel",
                    ),
                )
            }
        // The Makefile, justfile and run-group nodes come first, skipping any that are null,
        // followed by the preset tasks.
        return RunConfigHelper.createSection(
            "tasks",
            "Tasks",
            listOfNotNull(
                MakefileTargets.makeTargetsNode(project, files),
                JustPanel.buildJustNode(project, files),
                runGroupNode(project, targets),
            ) + tasks,
        )
    }

    /** Groups the root package's runnable targets as a child of Tasks. */
    private fun runGroupNode(
        project: PanelProject,
        targets: List<BazelTarget>,
    ): BuildPanelNodeResponse? {
        // An empty pkg marks the root package.
        val runs = targets.filter { it.pkg.isEmpty() && it.verb == "run" }
        if (runs.isEmpty()) return null
        // A first file of "app/BUILD.bazel" yields the name "BUILD.bazel". If no run target has a
        // file, the name is "//".
        val firstFile = runs.firstNotNullOfOrNull { it.file }
        // The description uses singular or plural, for example "1 run target" or "3 run targets".
        return BuildPanelNodeResponse(
            id = "commands",
            name = firstFile?.substringAfterLast('/') ?: "//",
            kind = "group",
            description = "${runs.size} run target${if (runs.size == 1) "" else "s"}",
            file = firstFile,
            children = runs.map { target ->
                BuildPanelNodeResponse(
                    id = "command:${target.name}",
                    name = target.name,
                    kind = "task",
                    description = "bazel run ${target.label}",
                    runConfiguration = runRequest(project, target),
                    file = target.file,
                    line = target.line,
                )
            },
        )
    }

    /** Parses up to 2000 BUILD files into targets and resolves their rule kinds through aliases and loaded symbols. */
    fun loadTargets(
        project: PanelProject,
        files: ProjectFiles,
    ): List<BazelTarget> {
        val directAliases = BazelBuildFiles.pairDirsWithBuildFiles(files.listFiles(project.dir))
            .take(2000)
            .flatMap { (pkg, buildFile) ->
                val path = ProjectFiles.join(project.dir, buildFile)
                // A null read, with a limit of 262144 bytes, contributes no targets for that file.
                val content = files.readText(path, 256L * 1024) ?: return@flatMap emptyList()
                // A parse failure empties only this file's rules, so the other BUILD files still
                // load.
                val rules = runCatching {
                    BuildRuleReader.read(SourceParser.parse("starlark", content))
                }.getOrDefault(emptyList())
                // The `actual` value is resolved against the rule's own package. Rules without it
                // pair with null.
                rules.map { rule ->
                    BazelTarget(pkg, rule.name, rule.kind, path, rule.line) to
                        rule.strings["actual"]?.let { BazelIndexer.resolveLabel(pkg, it) }
                }
            }
        // With duplicate labels, associate keeps the last entry.
        val directKinds = directAliases.associate { (target, _) -> target.label to target.kind }
        val aliases = directAliases.mapNotNull { (target, actual) -> actual?.let { target.label to it } }.toMap()
        // Kinds, aliases and the executable rules found in project files are combined to decide
        // which targets run.
        val kinds = BazelTargetResolver.resolveTargetKinds(
            directKinds,
            aliases,
            BazelTargetResolver.collectExecutableRules(files, project.dir),
        )
        // Targets keep their file order, and `runs` is replaced only where the resolver returned
        // an entry.
        return directAliases.map { (target, _) ->
            kinds[target.label]?.let { target.copy(runs = it) } ?: target
        }
    }

    /**
     * Every node created here gets parentId as its group. Packages appear in the order of their
     * first target.
     */
    fun targetNodes(
        project: PanelProject,
        targets: List<BazelTarget>,
        parentId: String,
    ): List<BuildPanelNodeResponse> {
        fun targetNode(target: BazelTarget, name: String) = BuildPanelNodeResponse(
            id = "target:${target.label}",
            name = name,
            kind = "target",
            description = target.kind,
            runConfiguration = runRequest(project, target),
            file = target.file,
            line = target.line,
            group = parentId,
        )
        // The package file is the first target file that is not null. The count text follows the
        // same singular and plural rule as the run group.
        val packages = targets.groupBy { it.pkg }.map { (pkg, pkgTargets) ->
            BuildPanelNodeResponse(
                id = "package:$pkg",
                name = "//$pkg",
                kind = "package",
                description = "${pkgTargets.size} target${if (pkgTargets.size == 1) "" else "s"}",
                file = pkgTargets.firstNotNullOfOrNull { it.file },
                group = parentId,
                children = pkgTargets.map { targetNode(it, it.name) },
            )
        }
        val targetsSection = RunConfigHelper.createSection("targets", "Targets", packages, group = parentId)
        // Tests are named by full label with a "test:" id prefix, so a test target shown under
        // Targets keeps a distinct id.
        val testsSection = RunConfigHelper.createSection(
            "tests",
            "Tests",
            targets.filter { it.test }.map { targetNode(it, it.label).copy(id = "test:${it.label}") },
            group = parentId,
        )
        // A null section is left out of the result.
        return listOfNotNull(targetsSection, testsSection)
    }

    private fun dependencyNode(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        val path = ProjectFiles.join(project.dir, "MODULE.bazel")
        // A missing or unreadable MODULE.bazel means there is no Dependencies section.
        val content = files.readText(path, 256L * 1024) ?: return null
        // A parse error is treated like a missing file instead of failing the panel.
        val module = runCatching { ModuleFile.parse(SourceParser.parse("starlark", content)) }.getOrNull() ?: return null
        // Version "1.2.0" with dev set gives "1.2.0 · dev only". With neither, the description is
        // null.
        val children = module.deps.map { dep ->
            BuildPanelNodeResponse(
                id = "dep:${dep.name}",
                name = dep.name,
                kind = "package",
                description = listOfNotNull(dep.version, "dev only".takeIf { dep.dev })
                    .joinToString(" · ").ifEmpty { null },
                file = path,
                line = dep.line,
            )
        }
        return RunConfigHelper.createSection("dependencies", "Dependencies", children)
    }

    /**
     * A target with verb "run" produces the command ["bazel", "run", label], named "<project>:
     * bazel run <label>".
     */
    private fun runRequest(
        project: PanelProject,
        target: BazelTarget,
    ): RunConfigurationRequest = RunConfigHelper.createRunConfiguration(
        "${project.name}: bazel ${target.verb} ${target.label}",
        project.dir,
        listOf("bazel", target.verb, target.label),
        "bazel",
    )

    companion object {
        // Each label doubles as the task name and id suffix. Its "mod " prefix drives the
        // MODULE.bazel filter.
        private val commandPresets = listOf(
            "build //..." to listOf("build", "//..."),
            "test //..." to listOf("test", "//..."),
            "query //..." to listOf("query", "//..."),
            "mod graph" to listOf("mod", "graph"),
            "info" to listOf("info"),
            "clean" to listOf("clean"),
        )
        // Only the exact first command word is compared, so a full path such as /usr/bin/bazel
        // does not match.
        private val bazelExecutables = setOf("bazel", "bazelisk")
    }
}
