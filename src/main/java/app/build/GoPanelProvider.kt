/*
 * Builds the build-panel tree for a Go project from its files and saved run configurations.
 * buildNodes assembles, in order, a task section, the command and test sections, a modules section
 * and a runners section. Package sections come from findGoPackages, which scans the project's file
 * list, groups `.go` files by directory and reads the head of one file per directory to decide
 * whether it is a `main` package. The modules section is read from `go.work`, and the runners
 * section keeps only saved commands whose first word is `go` or `air`.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.panel.GoPackage
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.projectmodel.go.GoMod

class GoPanelProvider : SyncBuilder {
    override val kinds = setOf("go")

    override fun buildNodes(
        project: PanelProject,
        fs: ProjectFiles,
        configurations: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // The package scan happens once per call and feeds both the Commands and Tests sections;
        // listOfNotNull drops any section builder that returns null.
        val goPackages = findGoPackages(project, fs)
        return listOfNotNull(buildTaskNode(project, fs)) +
            buildRunAndTestNodes(project, goPackages, "files") +
            listOfNotNull(
                buildModulesNode(project, fs),
                RunConfigHelper.createRunnersSection(project.dir, configurations) { isRunnableCommand(it) },
            )
    }

    /**
     * The project manifest, Makefile and justfile are each included only when present, since null
     * lookups are dropped.
     */
    override fun getManifestFiles(
        project: PanelProject,
        fs: ProjectFiles,
    ): List<String> =
        listOfNotNull(
            project.manifest,
            MakefileTargets.findMakefile(project, fs),
            JustPanel.findJustfile(project, fs),
        )

    override fun getExtraFiles(
        project: PanelProject,
        fs: ProjectFiles,
    ): List<String> = MakefileTargets.listMakefiles(project) + JustPanel.justfilePaths(project)

    /**
     * Make and just nodes come first when found, then one node per taskCommands entry; for "mod
     * tidy" the id is "task:mod tidy" and the description is "go mod tidy".
     */
    private fun buildTaskNode(
        project: PanelProject,
        fs: ProjectFiles,
    ): BuildPanelNodeResponse? =
        RunConfigHelper.createSection(
            id = "tasks",
            name = "Tasks",
            nodes =
                listOfNotNull(
                    MakefileTargets.makeTargetsNode(project, fs),
                    JustPanel.buildJustNode(project, fs),
                ) +
                    taskCommands.map { (title, args) ->
                        BuildPanelNodeResponse(
                            id = "task:$title",
                            name = title,
                            kind = "task",
                            description = (listOf("go") + args).joinToString(" "),
                            runConfiguration =
                                RunConfigHelper.createRunConfiguration(
                                    "${project.name}: $title",
                                    project.dir,
                                    listOf("go") + args,
                                    "go",
                                ),
                        )
                    },
        )

    /**
     * Commands lists only `main` packages, named by their last path segment, so dir "cmd/server"
     * gives "server" and runs `go run ./cmd/server`. Tests lists every directory holding a
     * `_test.go` file, named by its full dir. findGoPackages sets importPath to null, so the
     * description falls back to the relative path.
     */
    fun buildRunAndTestNodes(
        project: PanelProject,
        packages: List<GoPackage>,
        groupKey: String,
    ): List<BuildPanelNodeResponse> =
        listOfNotNull(
            RunConfigHelper.createSection(
                id = "commands",
                name = "Commands",
                nodes =
                    packages.filter { it.main }.map { pkg ->
                        BuildPanelNodeResponse(
                            id = "command:${pkg.dir}",
                            name = packageDisplayName(project, pkg).substringAfterLast("/"),
                            kind = "target",
                            description = pkg.importPath ?: packageRelativePath(pkg),
                            runConfiguration =
                                RunConfigHelper.createRunConfiguration(
                                    "${project.name}: ${packageDisplayName(project, pkg).substringAfterLast("/")}",
                                    project.dir,
                                    listOf("go", "run", packageRelativePath(pkg)),
                                    "go",
                                ),
                            file = pkg.file,
                            group = groupKey,
                        )
                    },
                group = groupKey,
            ),
            RunConfigHelper.createSection(
                id = "tests",
                name = "Tests",
                nodes =
                    packages.filter { it.tests }.map { pkg ->
                        BuildPanelNodeResponse(
                            id = "test:${pkg.dir}",
                            name = packageDisplayName(project, pkg),
                            kind = "task",
                            description = pkg.importPath ?: packageRelativePath(pkg),
                            runConfiguration =
                                RunConfigHelper.createRunConfiguration(
                                    "${project.name}: test ${packageDisplayName(project, pkg)}",
                                    project.dir,
                                    listOf("go", "test", packageRelativePath(pkg)),
                                    "go",
                                ),
                            file = pkg.file,
                            group = groupKey,
                        )
                    },
                group = groupKey,
            ),
        )

    private fun buildModulesNode(
        project: PanelProject,
        fs: ProjectFiles,
    ): BuildPanelNodeResponse? {
        // With no readable `go.work`, no modules section is produced.
        val workContent = fs.readText(ProjectFiles.join(project.dir, "go.work")) ?: return null
        // Each `use` directive's first word is unquoted and stripped of "./", so `"./api"` becomes
        // "api" and `./` becomes ".". Repeated entries collapse to one.
        val modulePaths =
            GoMod(workContent, goWork = true)
                .directives("use")
                .mapNotNull { it.words.firstOrNull() }
                .map { it.trim('"').removePrefix("./").ifEmpty { "." } }
                .distinct()
        return RunConfigHelper.createSection(
            id = "modules",
            name = "Modules",
            nodes =
                modulePaths.map { module ->
                    val path = if (module == ".") project.dir else ProjectFiles.join(project.dir, module)
                    BuildPanelNodeResponse(
                        id = "module:$path",
                        name = module,
                        kind = "module",
                        description = path.ifEmpty { "." },
                        file = ProjectFiles.join(path, "go.mod"),
                    )
                },
        )
    }

    private fun findGoPackages(
        project: PanelProject,
        fs: ProjectFiles,
    ): List<GoPackage> {
        val allFiles = fs.listFiles(project.dir)
        // Only nested modules land here, because a root `go.mod` has no "/" before its name.
        val moduleDirs = allFiles.filter { it.endsWith("/go.mod") }.map { ProjectFiles.parentDir(it) }.toSet()
        return allFiles
            .filter { it.endsWith(".go") }
            // skip hidden, underscored and vendored directories as well as nested modules
            .filter { file ->
                val parts = file.split('/').dropLast(1)
                parts.none { it in skippedDirs || it.startsWith('.') || it.startsWith('_') } &&
                    parts.indices.none { moduleDirs.contains(parts.take(it + 1).joinToString("/")) }
            }.groupBy { ProjectFiles.parentDir(it) }
            .toSortedMap(compareBy<String> { it.count { char -> char == '/' } }.thenBy { it })
            .entries
            .take(400)
            .map { (dir, files) ->
                val source = files.filterNot { it.endsWith("_test.go") }.sorted()
                val representative =
                    source.firstOrNull { it.endsWith("/main.go") || it == "main.go" }
                        ?: source.firstOrNull()
                // Only the first 64 KiB is read. A directory with only test files has no
                // representative, so it is never `main`.
                val isMain =
                    representative
                        ?.let { fs.readHead(ProjectFiles.join(project.dir, it), 64 * 1024L) }
                        ?.let(::parsePackageName) == "main"
                GoPackage(
                    dir = dir,
                    importPath = null,
                    main = isMain,
                    tests = files.any { it.endsWith("_test.go") },
                    file = ProjectFiles.join(project.dir, representative ?: files.first()),
                )
            }
    }

    // The first line that is neither blank nor a comment decides the package name.
    private fun parsePackageName(content: String): String? {
        var inBlockComment = false
        for (line in content.lineSequence()) {
            val trimmed = line.trim()
            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.isEmpty() || trimmed.startsWith("//")) continue
            if (trimmed.startsWith("/*")) {
                inBlockComment = !trimmed.contains("*/")
                continue
            }
            // "package main // x" and "package main//x" both yield "main". Any other first code
            // line yields null, as does a tab after "package".
            return if (trimmed.startsWith("package ")) trimmed.removePrefix("package ").trim().substringBefore(' ').substringBefore("//") else null
        }
        return null
    }

    /**
     * Filters the saved configurations shown in the runners section.
     */
    private fun isRunnableCommand(command: List<String>): Boolean = command.firstOrNull() == "go" || command.firstOrNull() == "air"

    private fun packageRelativePath(pkg: GoPackage): String {
        // Root packages map to "."; others get a "./" prefix, e.g. "./cmd/api", so `go` reads them
        // as paths rather than import paths.
        if (pkg.dir.isEmpty()) return "."
        return "./${pkg.dir}"
    }

    private fun packageDisplayName(
        project: PanelProject,
        pkg: GoPackage,
    ): String = pkg.dir.ifEmpty { project.name }

    companion object {
        /**
         * Matched against every directory segment of a path, not only the top one.
         */
        private val skippedDirs = setOf("vendor", "testdata", "node_modules")
        /**
         * Each title maps to the arguments that buildTaskNode places after "go".
         */
        private val taskCommands =
            listOf(
                "build" to listOf("build", "./..."),
                "test" to listOf("test", "./..."),
                "vet" to listOf("vet", "./..."),
                "generate" to listOf("generate", "./..."),
                "fmt" to listOf("fmt", "./..."),
                "mod download" to listOf("mod", "download"),
                "mod tidy" to listOf("mod", "tidy"),
            )
    }
}
