package app.build

import java.nio.file.Path

/**
 * The module's start. The host creates it with the module's data folder; it creates the real classes
 * and hands them out as the module's public interfaces, and closes them with [close].
 */
class CompilerModule(val dataDir: Path) : AutoCloseable {
    /** PyPI's JSON API; the setting `compiler.pypi.url` points it at another server, such as the stand-in in stubs/. */
    val pypi = PypiClient(baseUrl = System.getProperty("compiler.pypi.url", "https://pypi.org"))

    /** compiler.db in the data folder; the stores below share it, and [close] closes it. */
    val database = CompilerDatabaseFactory.openDatabase(dataDir)
    val buildRecords: BuildRecordStore = SqliteBuildRecordStore(database, ownsDatabase = false)
    val measures: BuildMeasureStore = SqliteBuildMeasureStore(database)
    val syncStore: SyncStore = SqliteSyncStore.create(database)
    internal val timings: SyncTimingStore = SyncTimingStore.create(database)
    val environmentChoices: StringStore = SqliteStringStore(database)

    /** The folder open in the editor, set by the host; null while none is. */
    @Volatile
    var openFolder: Path? = null

    /** The language host: the language servers of the open folder's projects; their timings go to [timings]. */
    val languageHost = BuildLifecycle({ openFolder }, timings::saveAsync)
    /** The open folder's files on disk, for the fixes and level edits made from here. */
    val documents: DocumentSaver = FolderDocumentSaver { openFolder }
    /** The run engine every run goes through; a run the user starts is measured through [RunResolver]. */
    val runs = BuildClient()

    /**
     * A project's environment: Python's, with the choices kept in [environmentChoices], the language
     * level in pyproject.toml and the variables of the project's `.env`. No build here has variants.
     */
    val environment: EnvironmentService = ProjectEnvironment(
        PythonEnvironmentSyncer(), runs, environmentChoices, { _, _ -> null }, { _, _ -> }, DotEnvLoader, PyprojectLevelWriter,
    )
    val packages = PackageChangeRunner(environment)
    val notebookLinter: NotebookLintService = NotebookLinter({ openFolder }, LocalProcessRunner())
    private val live = LiveProblemService(languageHost, documents, listOf(PythonImportFixer()), runs)
    /** Problems and fixes of the open files as they are typed, from the language host. */
    val liveChecks: LiveCheckService = live
    /** The save actions (organize imports, fix all, format with the machine's formatters). */
    val saveActions = SaveActionsRunner(languageHost, Formatter(LocalProcessRunner()))

    /** The build systems of [Tool]: a folder's build units and each unit's check. */
    val tools: ToolRegistry = ToolRegistry.createDefaults()

    /** The Bazel index the assistant's Bazel tools answer from: the one a sync left in [syncStore]. */
    private val bazel = BazelWorkspace(syncStore, dataDir.resolve("bazel"))

    /** The assistant's tools for the open folder: the Bazel ones answer from [bazel], read_builds from [structure]. */
    val agentTools: List<AgentTool> = run {
        val files: suspend () -> List<String> = { openFolder?.let { ProjectFiles.scan(it).paths }.orEmpty() }
        listOf(
            BazelFileTool({ bazel }, { openFolder }, files), BazelTargetTool({ bazel }, { openFolder }, files),
            BazelPathsTool({ bazel }, { openFolder }, files), BazelAffectedTool({ bazel }, { openFolder }, files),
            BuildReadTool({ structure }, { openFolder }, files),
        )
    }

    private val builds = BuildRunner(tools, runs, measures, buildRecords, dataDir.resolve("metrics"))

    /** The compile check of a folder's build units, their problems and measures. */
    val buildService: BuildService = builds

    init {
        runs.listeners = RunResolver(tools, RunnerBuildUnitStore(builds), dataDir.resolve("metrics"), System::currentTimeMillis)
    }

    /** The build panels of a folder: its projects, their trees and syncs through [runs]; a Bazel sync then writes compile_commands.json. */
    private val panels = BazelCompileDb(syncStore, LocalProcessRunner(), { it }).let { compileDb ->
        PanelSync(buildService, languageHost, GitProjectResolver(), DirScanner(), runs, syncStore, PanelRegistry.create(), System::currentTimeMillis, timings) { root, project ->
            compileDb.writeCompileCommands(root, project.id)
        }
    }
    val structure: StructureService = panels

    /** Hands the host's [registry] the module's caches: the panel trees and status, and the Bazel targets. */
    fun bindListeners(registry: ReportRegistry) {
        panels.bindListeners(registry)
        bazel.register(registry)
    }

    override fun close() {
        live.dispose()
        panels.close()
        builds.close()
        runs.close()
        languageHost.close()
        database.close()
    }
}
