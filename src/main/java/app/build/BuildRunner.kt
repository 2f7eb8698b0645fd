package app.build

import com.altatix.client.response.RunResponse
import com.altatix.compiler.BuildUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runInterruptible

private class BuildRunner {
    private suspend fun runJob(
        prevJob: Job?,
        runId: String?,
        state: ProjectState,
        unit: BuildUnit,
        outputJar: String,
        ideFiles: ProjectFiles,
        tool: Tool,
        debug: Boolean
    ) {
        // Wait for the previous job to finish cancelling so two runs never overlap.
        prevJob?.cancelAndJoin()
        // Stopping the previous run is best effort; its outcome is ignored.
        if (runId != null) runCatching { runService.stopRun(runId) }
        // Acquired before try so a failed acquire never releases a slot it does not hold; the
        // finally frees it on every early return.
        ideRunSlots.acquire()
        try {
            val snapshot =
                    runInterruptible(Dispatchers.IO) {
                        ProjectFiles(ideFiles.files, ideFiles.overrides)
                    }
            val prepared = runStep(state.depDir, unit) { prepareBuild(tool, unit, snapshot) }
            val buildTool = prepared.getOrNull()
            if (!prepared.isSuccess) return
            // A successful prepare step that yields null has nothing to install, so only the
            // launch steps follow.
            if (buildTool != null && !installAndRun(state.depDir, unit, buildTool, outputJar)) return
            val launched = runStep(state.depDir, unit) { createLaunch(debug, tool, unit, snapshot) }
            if (!launched.isSuccess) return
            val launchConfig = launched.getOrThrow()
            val depDir = state.depDir
            val metricsReady = runInterruptible(Dispatchers.IO) { startMetrics(tool, unit, snapshot) }
            runLaunch(depDir, unit, launchConfig, outputJar, metricsReady)
        } finally {
            ideRunSlots.release()
        }
    }

    /** A run counts as finished once it is missing from the list or has ended. */
    private fun List<RunResponse>.isFinished(r: RunResponse): Boolean =
            none { it.id == r.id } || any { it.id == r.id && it.endedAt != null }
}
