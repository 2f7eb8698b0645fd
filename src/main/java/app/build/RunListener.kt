package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse

/** Follows one run of the run engine ([BuildClient]) from its start to its end. */
interface RunListener {
    /** The run configuration as it is to be started; the listener may have added to its launch. */
    val definition: RunConfigurationRequest

    /** A piece of the run's output on the stream [target]. */
    fun appendLog(target: String, line: String)

    /** The run has ended, as [response] tells. */
    fun onRunFinished(response: RunResponse)
}
