/*
 * Declares a closable store of build measures looked up by root, unit and id, with a factory for
 * task-run responses.
 */
package app.build

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.client.response.BuildTaskRunResponse

interface BuildMeasureStore : AutoCloseable {
	fun saveMeasure(root: String, measure: BuildMeasureResponse)

	fun listMeasures(root: String, unit: String): List<BuildMeasureResponse>

	fun getMeasure(root: String, unit: String, id: String): BuildMeasureResponse?

	fun listTaskRuns(root: String, unit: String, stepName: String): List<BuildTaskRunResponse>

	/**
	 * Closing does nothing unless an implementation overrides it.
	 */
	override fun close() = Unit

	companion object TaskRunFactory {
		/**
		 * A null step gives null outcome, durationMs and reason; id and startedAt are always set.
		 */
		fun createTaskRun(id: String, startedAt: Long, step: BuildStepResponse?): BuildTaskRunResponse = BuildTaskRunResponse(
			id = id,
			startedAt = startedAt,
			outcome = step?.outcome,
			durationMs = step?.durationMs,
			reason = step?.reason,
		)
	}
}
