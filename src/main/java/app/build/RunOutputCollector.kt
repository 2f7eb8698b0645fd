package app.build

import com.altatix.client.response.RunOutputResponse
import com.altatix.diagnostic.Diagnostic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that parses run output into a shared diagnostic list and
 * hands the newly parsed diagnostics to [ProblemBatcher].
 */
class RunOutputCollector(
    private val diagnostics: MutableList<Diagnostic>,
    private val readers: MutableMap<String, LogBuffer>,
    private val batcher: ProblemBatcher,
    private val scope: CoroutineScope,
    private val launchConfig: LaunchConfig,
    private val metrics: BuildMetrics,
) : FlowCollector<RunOutputResponse> {
    override suspend fun emit(value: RunOutputResponse) = collectOutput(value)

    /**
     * Parses each event's text with the buffer for its stream, appends the results to
     * [diagnostics] and submits a copy of the diagnostics added by this response to [batcher].
     */
    suspend fun collectOutput(response: RunOutputResponse) {
        // Index where this response's diagnostics begin, so the range from here to the end holds
        // only what this response added.
        val chunkStart = diagnostics.size
        response.events.forEach { event ->
            val buffer = readers.getOrPut(event.stream) {
                // Each stream gets its own buffer on first use and keeps it across responses.
                LogBuffer(DiagnosticReaders.createReader(launchConfig.provider(), metrics.outputSink()))
            }
            diagnostics += buffer.append(event.text)
        }
        // The sublist is a view of the shared list, so it is copied; later appends to diagnostics
        // would otherwise invalidate it.
        batcher.submit(diagnostics.subList(chunkStart, diagnostics.size).toList(), scope)
    }
}
