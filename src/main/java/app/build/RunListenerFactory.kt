package app.build

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse

/** Asked by the run engine ([BuildClient]) when a run starts: who follows it, if anyone. */
interface RunListenerFactory {
    fun resolve(configuration: RunConfigurationResponse, response: RunResponse): RunListener?
}
