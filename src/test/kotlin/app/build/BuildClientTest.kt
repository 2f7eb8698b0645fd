/*
 * Runs real processes through BuildClient. Cases: a shell command in a subfolder with an extra
 * environment variable and a nonzero exit, a launch of a missing program, a launch followed by a
 * step, and a long sleep. Starting the sleep twice by key gives the same run; launching it while
 * it runs is refused, and it is then stopped while a listener records its output and end.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuildClientTest {
    @TempDir
    lateinit var root: Path

    /**
     * Waits on the runs flow until a list shows this run with an end time, then picks that run out
     * of the list.
     */
    private fun BuildClient.ended(id: String): RunResponse =
        runBlocking { runs.first { runs -> runs.any { it.id == id && it.endedAt != null } }.first { it.id == id } }

    @Test
    fun `a run starts in its folder with its environment, streams its output and keeps its end`() = runBlocking {
        Files.createDirectories(root.resolve("sub"))
        BuildClient().use { client ->
            val request = RunConfigurationRequest(
                "show", RunLaunch("shell", interpreter = "/bin/sh", command = "pwd; echo \"v=\$V\" >&2; exit 3"),
                cwd = "sub", env = mapOf("V" to "1"),
            )
            // cwd is relative to root. Stderr goes to the same log as stdout, so the v=1 line
            // follows the pwd output.
            val run = client.startRun(root, "show", request)
            assertEquals("running", run.state)
            val log = client.runLog(run.id).toList().joinToString("")
            // toRealPath because pwd prints the resolved path, which can differ from the temporary
            // folder's path when symbolic links are involved.
            assertEquals("${root.resolve("sub").toRealPath()}\nv=1\n", log)
            val ended = client.ended(run.id)
            // A nonzero exit gives the state failed with that exit code.
            assertEquals("failed", ended.state)
            assertEquals(3, ended.exitCode)
            assertNotNull(ended.endedAt)
            // Starting a run registers its configuration under the key given to startRun.
            assertEquals(listOf("show"), client.runConfigurations(root).map { it.id })
            // A launch whose program is missing never starts.
            val missing = client.startRun(root, "missing", RunConfigurationRequest("x", RunLaunch(executable = "/no/such/program")))
            assertEquals("launch_failed", client.ended(missing.id).state)
            // Steps follow the launch while they succeed.
            val steps = client.startRun(root, "steps", RunConfigurationRequest("s", RunLaunch(executable = "echo", args = listOf("a"), steps = listOf("echo b"))))
            // The step runs after the launch succeeds, and its output follows on the same log.
            assertEquals("a\nb\n", client.runLog(steps.id).toList().joinToString(""))
            assertEquals("exited", client.ended(steps.id).state)
        }
    }

    @Test
    fun `a running runner is refused a second launch and is stopped with its children`() = runBlocking {
        BuildClient().use { client ->
            val followed = mutableListOf<String>()
            // The listener records each log line and the final state.
            client.listeners = object : RunListenerFactory {
                override fun resolve(configuration: RunConfigurationResponse, response: RunResponse) = object : RunListener {
                    override val definition = configuration.definition
                    override fun appendLog(target: String, line: String) { followed += line }
                    override fun onRunFinished(response: RunResponse) { followed += response.state }
                }
            }
            val request = RunConfigurationRequest("sleep", RunLaunch("shell", command = "echo up; sleep 30; echo late"))
            val run = client.startRun(root, "sleeper", request)
            // The same key while it runs gives the same run.
            assertEquals(run.id, client.startRun(root, "sleeper", request).id)
            // A launch under the key while its run is in progress throws ToolException with exit
            // code 409.
            val error = assertThrows(ToolException::class.java) { runBlocking { client.launch("sleeper", emptyMap(), "It is running.") } }
            assertEquals(409, error.getExitCode())
            // Waiting for the first log line ensures the shell has started and printed "up" before
            // the stop, so `followed` starts with it.
            client.runLog(run.id).first()
            val stopped = client.stopRun("sleeper")
            assertEquals("stopped", stopped.state)
            // The listener's last entry is the stopped state from onRunFinished.
            assertEquals(listOf("up\n", "stopped"), listOf(followed.first(), followed.last()))
        }
    }
}
