package app.build

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildTaskRunResponse
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory store for build measures, keyed by (key, unit). Each key holds at most 100
 * measures, ordered by startedAt descending, ties broken by id descending.
 */
class MeasureCache : BuildMeasureStore {
    private val measuresByKey = ConcurrentHashMap<Pair<String, String>, List<BuildMeasureResponse>>()

    override fun saveMeasure(key: String, measure: BuildMeasureResponse) {
        // The first save for a key stores the single measure as is; later saves re-sort, and
        // take(100) drops the oldest past the cap.
        measuresByKey.merge(key to measure.unit, listOf(measure)) { previous, incoming ->
            // Drop any entry that shares the same id before inserting so we never hold duplicates.
            (incoming + previous.filter { it.id != measure.id }).sortedWith(byStartedThenId).take(100)
        }
    }

    override fun listMeasures(key: String, unit: String): List<BuildMeasureResponse> =
        measuresByKey[key to unit].orEmpty().map { it.copy(steps = emptyList()) }

    override fun getMeasure(key: String, unit: String, id: String): BuildMeasureResponse? =
        measuresByKey[key to unit]?.firstOrNull { it.id == id }

    override fun listTaskRuns(key: String, unit: String, stepName: String): List<BuildTaskRunResponse> =
        measuresByKey[key to unit].orEmpty().map {
            // Every stored measure yields one run, even when it has no step of that name; the step
            // is then passed as null.
            BuildMeasureStore.createTaskRun(it.id, it.startedAt, it.steps.firstOrNull { s -> s.name == stepName })
        }

    companion object {
        private val byStartedThenId = compareByDescending<BuildMeasureResponse> { it.startedAt }
            .thenByDescending { it.id }
    }
}
