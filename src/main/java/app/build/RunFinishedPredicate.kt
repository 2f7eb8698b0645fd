package app.build

import com.altatix.client.response.RunResponse

class RunFinishedPredicate(private val response: RunResponse) {
    /** True when no run in [runs] has the response's id, or one with that id has ended. */
    suspend fun evaluate(runs: List<RunResponse>): Boolean {
        // A run absent from the list counts as finished.
        if (runs.none { it.id == response.id }) return true
        return runs.any { it.id == response.id && it.endedAt != null }
    }
}
