/*
 * Turns a Build Event Protocol stream, one JSON object per line, into a single BazelOutcome.
 * BazelEventParser parses each line and hands every object to one BuildEventAccumulator, which
 * records facts per event kind into maps keyed by target label, failed-action key, test label,
 * configuration id and named-set id. build() then joins these maps, so most events may come in any
 * order. Output files are the exception: they are resolved when a targetCompleted event arrives,
 * so only named sets received before that event contribute files.
 */
package app.build

import com.altatix.client.Json
import com.altatix.compiler.bazel.BazelAbort
import com.altatix.compiler.bazel.BazelActionCount
import com.altatix.compiler.bazel.BazelBuildFigures
import com.altatix.compiler.bazel.BazelFailedAction
import com.altatix.compiler.bazel.BazelOutcome
import com.altatix.compiler.bazel.BazelTargetOutcome
import com.altatix.compiler.bazel.BazelTestOutcome
import com.altatix.compiler.bazel.BazelTestTry
import tools.jackson.databind.JsonNode
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.collections.ArrayDeque

/**
 * Parses a stream of Build Event Protocol JSON lines (one event per line) into a [BazelOutcome].
 */
internal object BazelEventParser {

    /**
     * Blank lines, lines that fail to parse, and JSON values that are not objects are skipped. An
     * empty stream still yields an outcome whose fields are null or empty.
     */
    fun parse(lines: Sequence<String>): BazelOutcome {
        val b = BuildEventAccumulator()
        for (line in lines) {
            if (line.isBlank()) continue
            val node = runCatching { Json.mapper.readTree(line) }.getOrNull()
            if (node == null || !node.isObject) continue
            // A single malformed event must not abort the whole build view.
            runCatching { b.add(node) }
        }
        return b.build()
    }

    /**
     * Returns null when the path is not a regular file, or when opening or reading the file
     * throws. The reader is closed by use once the lazy line sequence has been consumed by parse.
     */
    fun parseFile(path: Path): BazelOutcome? {
        if (!Files.isRegularFile(path)) return null
        return runCatching {
            Files.newBufferedReader(path, StandardCharsets.UTF_8)
                .use { parse(it.lineSequence()) }
        }.getOrNull()
    }
}

/**
 * Returns the text of string, number or boolean nodes only, so 42 becomes "42" and true becomes
 * "true". Objects, arrays, JSON null, missing keys (path never returns null) and empty strings all
 * give null.
 */
private fun JsonNode.str(key: String): String? {
    val v = path(key)
    return if (v.isString || v.isNumber || v.isBoolean) v.asString()?.takeIf { it.isNotEmpty() } else null
}

/**
 * Null when the key is absent or the text is not integral. A string "123" gives 123, but "6.5"
 * gives null.
 */
private fun JsonNode.long(key: String): Long? = str(key)?.toLongOrNull()

private fun JsonNode.int(key: String): Int? = str(key)?.toIntOrNull()

/**
 * Lets callers iterate a missing or non-array node the same way as an empty array.
 */
private fun JsonNode.elementsOrEmpty(): List<JsonNode> = if (isArray) toList() else emptyList()

/**
 * Non-string elements are dropped rather than converted.
 */
private fun JsonNode.mapIds(): List<String> = elementsOrEmpty().filter { it.isString }.map { it.asString() }

/**
 * Resolves a `file://` URI to the local path a caller can open. Any other value is returned as-is.
 */
private fun toLocalPath(uri: String?): String? {
    // Null or empty input gives null. An unparseable or non-file URI is returned unchanged. A file
    // URI becomes a platform path, and if Path.of rejects it, the raw URI path and then the input
    // are used instead.
    if (uri.isNullOrEmpty()) return null
    val parsed = runCatching { URI(uri) }.getOrNull()
    if (parsed == null || parsed.scheme != "file") return uri
    return runCatching { Path.of(parsed).toString() }.getOrNull()
        ?: parsed.path ?: uri
}

/**
 * Bazel duration string -> milliseconds. The value is in seconds with a trailing `s`, e.g. `"6.506s"`.
 */
private fun parseDurationMillis(text: String?): Long {
    // "6.506s" strips to 6.506 and rounds to 6506 ms. Null or unparseable text gives 0.
    val seconds = text?.removeSuffix("s")?.toDoubleOrNull() ?: return 0
    return Math.round(seconds * 1000)
}

/**
 * Gathers what the stream teaches incrementally and joins it into targets and failures at [build].
 */
private class BuildEventAccumulator {

    /**
     * The started event sets command and the next three fields; a later started event overwrites
     * them.
     */
    private var command: String? = null
    private var buildToolVersion: String? = null
    private var workspaceDirectory: String? = null
    private var localExecRoot: String? = null
    private var buildStarted: Long? = null
    private var buildFinished: Long? = null
    /**
     * Holds the exit code name; it and exitCodeValue are set only by buildFinished.
     */
    private var exitCode: String? = null
    private var exitCodeValue: Int? = null
    private var failureDetail: String? = null
    /**
     * Keeps first-seen order and collapses duplicate patterns.
     */
    private val patterns = linkedSetOf<String>()

    /** configuration id -> its mnemonic. */
    private val configurations = HashMap<String, String>()

    /** named set id -> (files it owns, set ids it nests). */
    private val namedSets = HashMap<String, Pair<List<String>, List<String>>>()

    /** Collected per-target facts, joined at [build]. */
    private val targets = LinkedHashMap<String, TargetFacts>()

    /**
     * Keyed by primary output, else label. A repeated key replaces the facts but keeps the
     * original map position.
     */
    private val failedActions = LinkedHashMap<String, FailedActionFacts>()

    /**
     * Keyed by test label; it collects both testResult attempts and the testSummary.
     */
    private val testSummaries = LinkedHashMap<String, TestSummaryFacts>()

    /**
     * The last buildMetrics event wins; the value stays null if there was none.
     */
    private var figures: BazelBuildFigures? = null
    /**
     * Kept in arrival order, with one entry per aborted event.
     */
    private val aborts = ArrayList<BazelAbort>()

    /** Mutable per-target scratch. */
    private class TargetFacts {
        var kind: String? = null
        // Takes the values "not built", "skipped", "built" or "failed".
        var state: String = "not built"
        var configurationId: String? = null
        /** Primary output (or label) of every action this target ran; joins to [FailedActionFacts]. */
        val actionOutputs = linkedSetOf<String>()
        var skipReason: String? = null
        val skipCauses = ArrayList<String>()
        /** Output files from the target's completed output group. */
        val files = linkedSetOf<String>()
    }

    private class FailedActionFacts(
        val label: String?, val mnemonic: String?, val exitCode: Int?,
        val stderrUri: String?, val stdoutUri: String?, val primaryOutput: String?, val message: String?,
    )

    /** The `testResult` attempts that joined into one target, and its `testSummary` totals. */
    private class TestSummaryFacts {
        val attempts = ArrayList<BazelTestTry>()
        var summary: JsonNode? = null

        /**
         * Example: a FAILED attempt followed by a PASSED one makes pick the FAILED attempt for log
         * and xml. Overall status is the summary's overallStatus, else the last attempt's status.
         * cached is false when there are no attempts. Without a summary, duration is the sum of
         * attempt millis and the three counts are 0.
         */
        fun toTest(label: String): BazelTestOutcome {
            // The log/xml come from the last attempt that did not pass, else the last one.
            val pick = attempts.lastOrNull { it.status != "PASSED" } ?: attempts.lastOrNull()
            val overall = summary?.str("overallStatus") ?: attempts.lastOrNull()?.status
            val cached = attempts.isNotEmpty() && attempts.all { it.cached }
            return BazelTestOutcome(
                label, overall, cached,
                summary?.long("totalRunDurationMillis") ?: attempts.sumOf { it.millis },
                summary?.int("runCount") ?: 0, summary?.int("shardCount") ?: 0, summary?.int("attemptCount") ?: 0,
                attempts.toList(),
                pick?.log, pick?.xml,
            )
        }
    }

    /** The exit code is only reported alongside its name. */
    private val reportedExitCode: Int?
        get() = if (exitCode != null) exitCodeValue else null

    /**
     * Only the first matching branch runs. aborted is tested first because an aborted event
     * carries the id of the event it replaces. Ids matching no branch are ignored, and the early
     * returns leave add silently when a key field is missing.
     */
    fun add(node: JsonNode) {
        val id = node.path("id")
        when {
            node.has("aborted") -> {
                // Finds which id kind the aborted event stands in for, trying the candidates in
                // this order.
                var key: String? = null
                for (candidate in listOf(
                    "targetConfigured", "targetCompleted", "configuredLabel",
                    "unconfiguredLabel", "testResult", "testSummary",
                )) {
                    if (id.has(candidate)) { key = candidate; break }
                }
                val label = key?.let { id.path(it).str("label") }
                val reason = node.path("aborted").str("reason")
                val causes = node.path("children").elementsOrEmpty().mapNotNull { child ->
                    child.path("configuredLabel").str("label") ?: child.path("unconfiguredLabel").str("label")
                }
                aborts.add(BazelAbort(label, reason, node.path("aborted").str("description"), causes))
                // Only target ids update a target; other aborts are recorded only in aborts. A
                // reason other than SKIPPED is stored without changing the state.
                if (label != null && key in setOf("targetConfigured", "targetCompleted")) {
                    val t = targetFor(label)
                    t.skipReason = reason
                    t.skipCauses.addAll(causes)
                    if (reason == "SKIPPED") t.state = "skipped"
                }
            }
            id.has("started") -> {
                val s = node.path("started")
                command = s.str("command")
                buildToolVersion = s.str("buildToolVersion")
                workspaceDirectory = s.str("workspaceDirectory")
                buildStarted = s.long("startTimeMillis")
            }

            // Registering children here lets targets that never configure or complete still appear
            // as "not built".
            id.has("pattern") -> {
                patterns.addAll(id.path("pattern").path("pattern").mapIds())
                // Register every target the pattern expands to.
                for (child in node.path("children").elementsOrEmpty()) {
                    child.path("targetConfigured").str("label")?.let { targetFor(it) }
                }
            }

            id.has("workspace") -> localExecRoot = node.path("workspaceInfo").str("localExecRoot")

            // At build, this map turns a target's configuration id into its mnemonic, even when
            // the configuration arrives after the target.
            id.has("configuration") -> {
                val cfg = id.path("configuration").str("id")
                val mnemonic = node.path("configuration").str("mnemonic")
                if (cfg != null && mnemonic != null) configurations[cfg] = mnemonic
            }

            // Each file prefers its local path from uri, else its name. Nested set ids are kept so
            // filesOfSets can walk them later.
            id.has("namedSet") -> {
                val setId = id.path("namedSet").str("id") ?: return
                val set = node.path("namedSetOfFiles")
                val files = set.path("files").elementsOrEmpty().mapNotNull { file ->
                    toLocalPath(file.str("uri")) ?: file.str("name")
                }
                val nested = set.path("fileSets").elementsOrEmpty().mapNotNull { it.str("id") }
                namedSets[setId] = files to nested
            }

            id.has("targetConfigured") -> {
                val label = id.path("targetConfigured").str("label") ?: return
                // "cc_library rule" becomes "cc_library". A missing targetKind resets kind to
                // null.
                targetFor(label).kind = node.path("configured").str("targetKind")?.removeSuffix(" rule")
            }

            id.has("targetCompleted") -> {
                val completed = id.path("targetCompleted")
                val label = completed.str("label") ?: return
                val t = targetFor(label)
                val success = node.path("completed").path("success").asBoolean(false)
                // "failed" is sticky: once any completion of the label fails, a later success does
                // not reset it. A missing success flag counts as failure, and a success turns
                // "skipped" into "built".
                t.state = if (success && t.state != "failed") "built" else "failed"
                completed.path("configuration").str("id")?.let { t.configurationId = it }
                // Files are resolved now, against only the named sets received so far.
                if (success) {
                    // Prefer the `default` output group, else the first one.
                    val groups = node.path("completed").path("outputGroup").elementsOrEmpty()
                    val group = groups.firstOrNull { it.str("name") == "default" } ?: groups.firstOrNull()
                    val sets = group?.path("fileSets")?.elementsOrEmpty()?.mapNotNull { it.str("id") } ?: emptyList()
                    t.files.addAll(filesOfSets(sets))
                }
                // Record the actions this target ran, announced as children of the event.
                for (child in node.path("children").elementsOrEmpty()) {
                    if (child.has("actionCompleted")) {
                        primaryOutputOrLabel(child.path("actionCompleted"))?.let { t.actionOutputs.add(it) }
                    }
                }
            }

            id.has("actionCompleted") -> {
                val completed = id.path("actionCompleted")
                val action = node.path("action")
                // Only failures are kept, and a missing success flag counts as failure.
                if (action.path("success").asBoolean(false)) return
                // Failed actions are keyed by their primary output, else their label.
                val keyOutput = primaryOutputOrLabel(completed) ?: return
                // Prefers the label in the id, else the one in the action body.
                val label = completed.str("label") ?: action.str("label")
                failedActions[keyOutput] = FailedActionFacts(
                    label,
                    action.str("type"),
                    action.int("exitCode"),
                    toLocalPath(action.path("stderr").str("uri")),
                    toLocalPath(action.path("stdout").str("uri")),
                    completed.str("primaryOutput"),
                    action.path("failureDetail").str("message"),
                )
            }

            // Each testResult is one attempt; a missing run, shard or attempt number defaults to
            // 1.
            id.has("testResult") -> {
                val testId = id.path("testResult")
                val label = testId.str("label") ?: return
                val result = node.path("testResult")
                val outputs = result.path("testActionOutput").elementsOrEmpty()
                fun uri(name: String): String? = toLocalPath(outputs.firstOrNull { it.str("name") == name }?.str("uri"))
                // getOrPut lets results and the summary for a label arrive in either order.
                val facts = testSummaries.getOrPut(label) { TestSummaryFacts() }
                facts.attempts.add(
                    BazelTestTry(
                        testId.int("run") ?: 1, testId.int("shard") ?: 1, testId.int("attempt") ?: 1,
                        result.str("status"),
                        result.path("cachedLocally").asBoolean(false) || result.path("executionInfo").path("cachedRemotely").asBoolean(false),
                        result.long("testAttemptDurationMillis") ?: 0,
                        uri("test.log"), uri("test.xml"),
                    ),
                )
            }

            id.has("testSummary") -> {
                val label = id.path("testSummary").str("label") ?: return
                val summary = testSummaries.getOrPut(label) { TestSummaryFacts() }
                summary.summary = node.path("testSummary")
            }

            id.has("buildFinished") -> {
                val finished = node.path("finished")
                exitCode = finished.path("exitCode").str("name")
                // A missing numeric code becomes 0, but reportedExitCode hides it unless the name
                // was also present.
                exitCodeValue = finished.path("exitCode").int("code") ?: 0
                failureDetail = finished.path("failureDetail").str("message")
                buildFinished = finished.long("finishTimeMillis")
            }

            id.has("buildMetrics") -> figures = buildFigures(node.path("buildMetrics"))
        }
    }

    /**
     * Creates the facts on first sight, so target order in the outcome is the order labels were
     * first seen.
     */
    private fun targetFor(label: String): TargetFacts = targets.getOrPut(label) { TargetFacts() }

    /** The event's `primaryOutput`, else its `label`; null when neither is present. */
    private fun primaryOutputOrLabel(event: JsonNode): String? = event.str("primaryOutput") ?: event.str("label")

    /** Files reachable from the given named sets, following nested sets and visiting each set once. */
    private fun filesOfSets(setIds: List<String>): List<String> {
        // Walks the sets breadth-first. seen stops cycles and sets reached twice: if A nests B and
        // C and B nests C, C is read once. Unknown set ids are skipped, and the files are
        // deduplicated in first-found order.
        val labels = linkedSetOf<String>()
        val seen = HashSet<String>()
        val queue = ArrayDeque(setIds)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (!seen.add(id)) continue
            val set = namedSets[id] ?: continue
            labels.addAll(set.first)
            queue.addAll(set.second)
        }
        return labels.toList()
    }

    /**
     * Any metric that is missing or non-integral becomes 0; rows without a mnemonic are dropped.
     */
    private fun buildFigures(metrics: JsonNode): BazelBuildFigures {
        val summary = metrics.path("actionSummary")
        val timing = metrics.path("timingMetrics")
        val cache = summary.path("actionCacheStatistics")
        val actionData = summary.path("actionData").elementsOrEmpty().mapNotNull { row ->
            val mnemonic = row.str("mnemonic") ?: return@mapNotNull null
            BazelActionCount(mnemonic, row.long("actionsExecuted") ?: 0, row.long("actionsCreated") ?: 0)
        }
        return BazelBuildFigures(
            actionsCreated = summary.long("actionsCreated") ?: 0,
            actionsExecuted = summary.long("actionsExecuted") ?: 0,
            // Most executed first, then most created, then by mnemonic.
            actions = actionData.sortedWith(
                compareByDescending<BazelActionCount> { it.executed }
                    .thenByDescending { it.created }
                    .thenBy { it.mnemonic },
            ),
            runners = summary.path("runnerCount").elementsOrEmpty().mapNotNull { row ->
                row.str("name")?.let { it to (row.long("count") ?: 0) }
            }.toMap(),
            cacheHits = cache.long("hits") ?: 0,
            cacheMisses = cache.long("misses") ?: 0,
            packagesLoaded = metrics.path("packageMetrics").long("packagesLoaded") ?: 0,
            targetsConfigured = metrics.path("targetMetrics").long("targetsConfigured") ?: 0,
            wallMillis = timing.long("wallTimeInMs") ?: 0,
            cpuMillis = timing.long("cpuTimeInMs") ?: 0,
            analysisMillis = timing.long("analysisPhaseTimeInMs") ?: 0,
            executionMillis = timing.long("executionPhaseTimeInMs") ?: 0,
            criticalPathMillis = parseDurationMillis(timing.str("criticalPathTime")),
        )
    }

    /**
     * Derives everything from current state without changing it. It first inverts target-to-action
     * links into failed-action-to-targets, so each failure lists the targets it blocked.
     */
    fun build(): BazelOutcome {
        val blockedByOutput = HashMap<String, ArrayList<String>>()
        for ((label, t) in targets) {
            for (out in t.actionOutputs) {
                if (failedActions.containsKey(out)) blockedByOutput.getOrPut(out) { ArrayList() }.add(label)
            }
        }
        // configuration is null when the target's configuration id was never announced.
        val targetOutcomes = targets.map { (label, t) ->
            BazelTargetOutcome(
                label = label,
                kind = t.kind,
                state = t.state,
                configuration = t.configurationId?.let { configurations[it] },
                // Only the actions of this target that failed.
                blamed = t.actionOutputs.filter { failedActions.containsKey(it) },
                reason = t.skipReason,
                causes = t.skipCauses.distinct(),
                outputs = t.files.toList(),
            )
        }
        // A failure with no linked target gets an empty blocked list.
        val failed = failedActions.map { (key, f) ->
            BazelFailedAction(
                id = key,
                label = f.label,
                mnemonic = f.mnemonic,
                exitCode = f.exitCode,
                stderr = f.stderrUri,
                stdout = f.stdoutUri,
                blocked = blockedByOutput[key] ?: emptyList(),
                output = f.primaryOutput,
                message = f.message,
            )
        }
        // Each test label with any attempt or summary yields one outcome.
        val tests = testSummaries.map { (label, s) -> s.toTest(label) }
        return BazelOutcome(
            command = command,
            version = buildToolVersion,
            workspace = workspaceDirectory,
            execRoot = localExecRoot,
            patterns = patterns.toList(),
            code = reportedExitCode,
            exit = exitCode,
            failure = failureDetail,
            startedMillis = buildStarted,
            finishedMillis = buildFinished,
            targets = targetOutcomes,
            failures = failed,
            aborts = aborts.toList(),
            tests = tests,
            metrics = figures,
        )
    }
}
