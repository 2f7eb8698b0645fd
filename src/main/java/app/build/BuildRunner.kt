package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildMetricsResponse
import com.altatix.client.response.BuildTaskResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.BuildUnitSetupResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.ProblemsResponse
import com.altatix.client.response.RunOutputEventResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunResponse
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.compiler.store.BuildRecord
import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * The compile check of a folder's build units ([BuildService]). Each unit's check runs through the
 * run engine: its setup step if the tool offers one, then its check launch in the unit's folder. The
 * launch's parser reads the output into problems, kept with the unit's state as its build record,
 * and the run is measured through the tool's metrics hook.
 */
class BuildRunner(
    private val registry: ToolRegistry,
    private val runService: BuildClient,
    val metricsStore: BuildMeasureStore,
    private val records: BuildRecordStore,
    /** Where each unit's metrics hook keeps its report while the check runs. */
    private val cacheDir: Path,
    private val finder: PathFinder = EnvPathLocator(),
    maxParallelRuns: Int = 2,
    private val clock: () -> Long = System::currentTimeMillis,
) : BuildService {
    /** The folders' statuses, one per folder, in the order they were first asked for. */
    val statusFlow = MutableStateFlow<List<CompilerStatusResponse>>(emptyList())

    /** SupervisorJob keeps one failed check from cancelling the others. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** At most this many checks run at once; the others wait in state "waiting". */
    private val runSlots = Semaphore(maxParallelRuns)
    private val projects = ConcurrentHashMap<String, ProjectState>()

    /** Measure lists read from [metricsStore], until a new measure of the unit is saved. */
    private val measureLists = ConcurrentHashMap<Pair<String, String>, BuildMetricsResponse>()

    /**
     * One folder: its files and units as last listed with what the status tells of each before a build, and
     * per unit its running check job, its last run and the problems read so far from a running check.
     */
    class ProjectState(val depDir: Path) {
        @Volatile var files: List<String> = emptyList()
        @Volatile var units: List<BuildUnit> = emptyList()
        @Volatile var described: Map<String, BuildUnitResponse> = emptyMap()
        val jobs = ConcurrentHashMap<String, Job>()
        val runIds = ConcurrentHashMap<String, String>()
        val live = ConcurrentHashMap<String, List<ProblemResponse>>()
    }

    override fun statusFlow(): StateFlow<List<CompilerStatusResponse>> = statusFlow

    override suspend fun getStatus(path: Path, args: List<String>): CompilerStatusResponse {
        val state = projectState(path)
        val files = ProjectFiles(path, args)
        runInterruptible(Dispatchers.IO) {
            val units = registry.collectUnits(files)
            state.described = units.associate { it.id to describe(it, files) }
            state.files = args
            state.units = units
        }
        return publish(state)
    }

    /** The status of the unit [name] (its id, as in "make:."), from the units last listed or else from the folder on disk. */
    override suspend fun fetchStatus(path: Path, name: String): CompilerStatusResponse {
        val state = projectState(path)
        if (state.units.none { it.id == name }) {
            getStatus(path, runInterruptible(Dispatchers.IO) { ProjectFiles.scan(path).paths })
        }
        val status = publish(state)
        return status.copy(units = status.units.filter { it.id == name }.ifEmpty { throw ToolException(404, "That build unit is no longer in the folder.") })
    }

    /** The status, listing only the units never built or with a file that changed since their last build. */
    override suspend fun checkStatus(path: Path, args: List<String>): CompilerStatusResponse {
        val status = getStatus(path, args)
        val changed = runInterruptible(Dispatchers.IO) {
            val built = records.loadRecords(path.toString())
            status.units.filter { unit ->
                val hashes = built[unit.id]?.hashes.orEmpty()
                hashes.isEmpty() || hashes.any { (file, hash) -> ProblemCollector.sha256Hex(path.resolve(file)) != hash }
            }
        }
        return status.copy(units = changed)
    }

    /**
     * Starts the check of the units named by id in [extraArgs] (every unit when empty) and gives the
     * status at once, those units waiting; [statusFlow] follows them to their end. A [force]d check
     * runs the tool's full build launch.
     */
    override suspend fun build(path: Path, args: List<String>, extraArgs: List<String>, force: Boolean): CompilerStatusResponse {
        getStatus(path, args)
        val state = projectState(path)
        val chosen = state.units.filter { extraArgs.isEmpty() || it.id in extraArgs }
        if (chosen.isEmpty() && extraArgs.isNotEmpty()) throw ToolException(404, "That build unit is no longer in the folder.")
        val files = ProjectFiles(path, args)
        for (unit in chosen) {
            val tool = registry.findTool(unit.tool) ?: continue
            updateRecord(state, unit) { it.copy(state = "waiting") }
            val prevJob = state.jobs[unit.id]
            val runId = state.runIds[unit.id]
            state.jobs[unit.id] = scope.launch { runJob(prevJob, runId, state, unit, path.toString(), files, tool, force) }
        }
        return publish(state)
    }

    override suspend fun problems(path: Path): ProblemsResponse {
        val state = projectState(path)
        val built = runInterruptible(Dispatchers.IO) { records.loadRecords(path.toString()) }
        return ProblemsResponse(
            built.flatMap { (unitId, record) ->
                state.live[unitId] ?: record.problems.map { toProblemResponse(unitId.substringBefore(':'), it) }
            },
        )
    }

    override suspend fun metrics(path: Path, unitName: String): BuildMetricsResponse = runInterruptible(Dispatchers.IO) {
        // Read under the map's lock, so a list read before a save cannot outlive the clearing that follows it.
        measureLists.computeIfAbsent(path.toString() to unitName) { BuildMetricsResponse(metricsStore.listMeasures(path.toString(), unitName)) }
    }

    override suspend fun measure(path: Path, unitName: String, measureName: String): BuildMeasureResponse =
        runInterruptible(Dispatchers.IO) { metricsStore.getMeasure(path.toString(), unitName, measureName) }
            ?: throw ToolException(404, "That measure is no longer kept.")

    /**
     * The task [taskName] of the unit [unitName]: its past runs, as the unit's measures recorded
     * them, and the build-file lines that declare it ([argument] names the build file it came from).
     */
    override suspend fun runTask(path: Path, unitName: String, taskName: String, argument: String): BuildTaskResponse =
        runInterruptible(Dispatchers.IO) {
            BuildTaskResponse(
                metricsStore.listTaskRuns(path.toString(), unitName, taskName),
                BuildTaskSourceLocator.locate(path, unitName, taskName, argument),
            )
        }

    /** Forgets the measures read for the unit, so the next read sees a newly saved one. */
    suspend fun clearMeasuresFor(path: Path, unit: String) {
        measureLists.remove(path.toString() to unit)
    }

    override fun close() {
        scope.cancel()
    }

    private suspend fun runJob(
        prevJob: Job?,
        runId: String?,
        state: ProjectState,
        unit: BuildUnit,
        folder: String,
        files: ProjectFiles,
        tool: Tool,
        force: Boolean
    ) {
        // Wait for the previous job to finish cancelling so two runs never overlap.
        prevJob?.cancelAndJoin()
        // Stopping the previous run is best effort; its outcome is ignored.
        if (runId != null) runCatching { runService.stopRun(runId) }
        // Acquired before try so a failed acquire never releases a slot it does not hold; the
        // finally frees it on every early return.
        runSlots.acquire()
        try {
            val snapshot =
                    runInterruptible(Dispatchers.IO) {
                        ProjectFiles(files.root(), files.paths, files.overrides)
                    }
            val prepared = runStep(state.depDir, unit) { setupStep(tool, unit, snapshot) }
            val setup = prepared.getOrNull()
            if (!prepared.isSuccess) return
            // A successful prepare step that yields null has nothing to install, so only the
            // launch steps follow.
            if (setup != null && !runSetup(state.depDir, unit, setup, folder)) return
            val launched = runStep(state.depDir, unit) { createLaunch(force, tool, unit, snapshot) }
            if (!launched.isSuccess) return
            val launchConfig = launched.getOrThrow()
            val metrics = runInterruptible(Dispatchers.IO) { startMetrics(tool, unit, snapshot) }
            runLaunch(state.depDir, unit, launchConfig, folder, metrics)
        } finally {
            runSlots.release()
        }
    }

    /** A run counts as finished once it is missing from the list or has ended. */
    private fun List<RunResponse>.isFinished(r: RunResponse): Boolean =
            none { it.id == r.id } || any { it.id == r.id && it.endedAt != null }

    private fun projectState(path: Path): ProjectState = projects.getOrPut(path.toString()) { ProjectState(path) }

    /** What the status tells of [unit] before any build: its check command and its setup step. */
    private fun describe(unit: BuildUnit, files: ProjectFiles): BuildUnitResponse {
        val tool = registry.findTool(unit.tool)
        val launch = runCatching { tool?.createLaunch(unit, files, finder)?.launch }.getOrNull()
        val setup = runCatching { tool?.createInvocation(unit, files, finder) }.getOrNull()
        return BuildUnitResponse(
            unit.id, unit.tool, tool?.label ?: unit.tool, tool?.icon ?: unit.tool, unit.name, unit.dir, unit.manifest,
            command = launch?.let(::commandOf).orEmpty(),
            setup = setup?.let { BuildUnitSetupResponse(it.reason, it.command) },
        )
    }

    /** Sends the folder's status, its units as described with their build records, to [statusFlow]. */
    private suspend fun publish(state: ProjectState): CompilerStatusResponse {
        val root = state.depDir.toString()
        val built = runInterruptible(Dispatchers.IO) { records.loadRecords(root) }
        val units = state.units.mapNotNull { unit ->
            val described = state.described[unit.id] ?: return@mapNotNull null
            val record = built[unit.id] ?: return@mapNotNull described
            val severities = state.live[unit.id]?.map { it.severity } ?: record.problems.map { it.severity }
            described.copy(
                state = record.state.takeUnless { it == "not_built" }.orEmpty(),
                command = record.command.ifEmpty { described.command },
                hint = record.hint,
                errors = severities.count { it == "error" },
                warnings = severities.count { it == "warning" },
            )
        }
        val status = CompilerStatusResponse(root, units)
        statusFlow.update { all -> if (all.any { it.root == root }) all.map { if (it.root == root) status else it } else all + status }
        return status
    }

    /** Stores [unit]'s build record as [change] makes it from the last one, and sends the status. */
    private suspend fun updateRecord(state: ProjectState, unit: BuildUnit, change: (BuildRecord) -> BuildRecord) {
        val root = state.depDir.toString()
        runInterruptible(Dispatchers.IO) {
            records.storeRecord(root, unit.id, change(records.loadRecords(root)[unit.id] ?: BuildRecord()))
        }
        publish(state)
    }

    /** Runs one step of a check; a step that fails ends the check as failed, with the step's error. */
    private suspend fun <T> runStep(depDir: Path, unit: BuildUnit, block: suspend () -> T): Result<T> = try {
        Result.success(withContext(Dispatchers.IO) { block() })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        updateRecord(projectState(depDir), unit) {
            it.copy(state = "failed", endedAt = clock(), error = e.message ?: e::class.simpleName, problems = emptyList())
        }
        Result.failure(e)
    }

    /** The setup step the unit's tool offers before its check, or null. */
    private fun setupStep(tool: Tool, unit: BuildUnit, snapshot: ProjectFiles): ToolInvocation? =
        tool.createInvocation(unit, snapshot, finder)

    /** Runs the setup step [setup] and tells whether it succeeded; a failed one ends the check as failed. */
    private suspend fun runSetup(depDir: Path, unit: BuildUnit, setup: ToolInvocation, folder: String): Boolean {
        val state = projectState(depDir)
        updateRecord(state, unit) { it.copy(state = "installing") }
        val request = RunConfigurationRequest(setup.reason, setup.launch, ProjectFiles.workingDir(setup.cwd), kind = unit.tool)
        val run = runService.startRun(depDir, "install:${unit.id}", request)
        state.runIds[unit.id] = run.id
        val ended = finished(run)
        if (ended?.state == "exited") return true
        updateRecord(state, unit) {
            it.copy(
                state = "failed", endedAt = clock(), runId = run.id, problems = emptyList(),
                error = "The setup step `${setup.command}` failed; the Run panel's log says why.",
                hint = setup.installHint.takeIf { ended?.state == "launch_failed" },
            )
        }
        return false
    }

    /** The unit's check launch; [force] asks for the tool's full build launch. */
    private fun createLaunch(force: Boolean, tool: Tool, unit: BuildUnit, snapshot: ProjectFiles): LaunchConfig =
        if (force) tool.buildLaunch(unit, snapshot, finder) else tool.createLaunch(unit, snapshot, finder)

    /** The metrics of one check, with the tool's hook for the unit if it has one. */
    private fun startMetrics(tool: Tool, unit: BuildUnit, snapshot: ProjectFiles): BuildMetrics {
        val key = "${snapshot.root()}\nbuild:${unit.id}".toByteArray(Charsets.UTF_8)
        val hook = runCatching { tool.createMetricsHook(unit, snapshot) }.getOrNull()
        return BuildMetrics(unit, hook, cacheDir.resolve(UUID.nameUUIDFromBytes(key).toString()))
    }

    /**
     * Runs the check [launchConfig] in the unit's folder, reads its output into problems as it comes,
     * and at its end stores the unit's build record and the run's measure.
     */
    private suspend fun runLaunch(depDir: Path, unit: BuildUnit, launchConfig: LaunchConfig, folder: String, metrics: BuildMetrics) {
        val state = projectState(depDir)
        val launch = runInterruptible(Dispatchers.IO) { metrics.instrument(launchConfig) }
        val request = RunConfigurationRequest(unit.name, launch.launch, ProjectFiles.workingDir(unit.dir), launch.env, unit.tool)
        val run = runService.startRun(depDir, "build:${unit.id}", request)
        state.runIds[unit.id] = run.id
        val command = commandOf(launch.launch)
        updateRecord(state, unit) { it.copy(state = "building", startedAt = run.startedAt, endedAt = null, runId = run.id, command = command, error = null, hint = null) }
        val root = runCatching { depDir.toRealPath() }.getOrDefault(depDir)
        val diagnostics = mutableListOf<Diagnostic>()
        val readers = mutableMapOf<String, LogBuffer>()
        state.live[unit.id] = emptyList()
        val batcher = ProblemBatcher(root, unit, { toProblemResponse(unit.tool, it) }, clock) { batch ->
            state.live[unit.id] = batch
            publish(state)
        }
        val collector = RunOutputCollector(diagnostics, readers, batcher, scope, launch, metrics)
        try {
            runService.runLog(run.id).collect { collector.emit(RunOutputResponse(listOf(RunOutputEventResponse("output", it)))) }
            readers.values.forEach { diagnostics += it.flush() }
            batcher.cancelPending()
            val ended = finished(run) ?: run.copy(state = "failed", endedAt = clock())
            val ran = ended.state == "exited" || (ended.state == "failed" && ended.exitCode in launch.successCodes)
            val problems = ProblemCollector.collectProblems(root, unit, diagnostics)
            val passed = ran && problems.none { it.severity == "error" }
            // The unit's files as the folder listed them, to tell later whether they changed.
            val hashes = runInterruptible(Dispatchers.IO) {
                state.files.filter { unit.dir.isEmpty() || it.startsWith("${unit.dir}/") }.mapNotNull { file ->
                    ProblemCollector.sha256Hex(depDir.resolve(file))?.let { file to it }
                }.toMap()
            }
            // The measure is kept before the record tells that the check ended.
            val measure = runInterruptible(Dispatchers.IO) {
                metrics.measure(run.id, BuildSpan(ended.startedAt, ended.endedAt ?: clock()), if (passed) "passed" else "failed")
                    .also { metricsStore.saveMeasure(folder, it) }
            }
            clearMeasuresFor(depDir, measure.unit)
            updateRecord(state, unit) {
                it.copy(
                    state = if (passed) "passed" else "failed", endedAt = ended.endedAt, problems = problems, hashes = hashes,
                    error = when (ended.state) {
                        "launch_failed" -> "`${command.firstOrNull().orEmpty()}` could not be started: is it installed?"
                        "stopped" -> "The check was stopped."
                        else -> null
                    },
                    hint = (unitTool(unit)?.installHint).takeIf { ended.state == "launch_failed" },
                    revision = it.revision + 1,
                )
            }
        } finally {
            state.live.remove(unit.id)
        }
    }

    /** The run as it ended, once it has; null when it is no longer kept. */
    private suspend fun finished(run: RunResponse): RunResponse? {
        val predicate = RunFinishedPredicate(run)
        return runService.runs.first { predicate.evaluate(it) }.lastOrNull { it.id == run.id }
    }

    private fun unitTool(unit: BuildUnit): Tool? = registry.findTool(unit.tool)

    private fun toProblemResponse(tool: String, problem: StoredProblem) = ProblemResponse(
        "build", problem.path, problem.line, problem.column, problem.endLine, problem.endColumn,
        problem.severity, problem.message, problem.code, tool,
    )

    private companion object {
        /** The command line a launch runs, as shown: the program and its arguments, or the shell text. */
        fun commandOf(launch: RunLaunch): List<String> =
            if (launch.mode == "shell") listOfNotNull(launch.command) else listOfNotNull(launch.executable) + launch.args
    }
}
