/*
 * Shapes panel sections and run configurations for build-tool providers. Runner sections keep
 * non-group configurations whose normalized cwd equals the given one and whose stripped command
 * words pass the filter, then wrap them through createSection.
 */
package app.build

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse

/**
 * Shared helpers for build-tool panel providers: section assembly, run-config
 * command lines and runner matching.
 */
object RunConfigHelper {
    /**
     * Alphabetical with "other" last, since false sorts before true: ["other","b","a"] becomes
     * ["a","b","other"].
     */
    val ORDER: Comparator<String> = compareBy<String> { it == "other" }.thenBy { it }

    fun createSection(
        id: String,
        name: String,
        nodes: List<BuildPanelNodeResponse>,
        subtitle: String? = null,
        group: String = "files",
    ): BuildPanelNodeResponse? {
        // Callers get null instead of an empty section.
        if (nodes.isEmpty()) return null
        return BuildPanelNodeResponse(
            id = id,
            name = name,
            kind = "section",
            description = subtitle,
            group = group,
            children = nodes,
        )
    }

    /** The command line a run-config will execute. */
    fun commandLine(request: RunConfigurationRequest): String {
        val launch = request.launch
        // Shell launches hold the full command string; other modes join the executable, omitted
        // when null, and args with single spaces.
        return if (launch.mode == "shell") {
            launch.command.orEmpty()
        } else {
            listOfNotNull(launch.executable).plus(launch.args).joinToString(" ")
        }
    }

    /**
     * The first word becomes the executable, so command must not be empty or first() throws; an
     * empty cwd becomes ".".
     */
    fun createRunConfiguration(
        name: String,
        cwd: String,
        command: List<String>,
        kind: String,
        env: Map<String, String> = emptyMap(),
    ): RunConfigurationRequest = RunConfigurationRequest(
        name = name,
        launch = RunLaunch(executable = command.first(), args = command.drop(1)),
        cwd = cwd.ifEmpty { "." },
        env = env,
        kind = kind,
    )

    /**
     * Assembles the "Run configurations" section from runner nodes whose working
     * directory is [cwd] and whose command matches [filter].
     */
    fun createRunnersSection(
        cwd: String,
        responses: List<RunConfigurationResponse>,
        filter: (command: List<String>) -> Boolean,
    ): BuildPanelNodeResponse? {
        val nodes = responses
            .filter {
                // Only the stored cwd is normalized here, so callers pass cwd already normalized;
                // a stored "./sub/" matches "sub".
                it.definition.launch.mode != "group" &&
                    normalizeCwd(it.definition.cwd) == cwd &&
                    filter(commandNames(it.definition))
            }
            .map { response ->
                BuildPanelNodeResponse(
                    id = "runner:${response.id}",
                    name = response.definition.name,
                    kind = "runner",
                    description = commandLine(response.definition),
                    runId = response.id,
                )
            }
        return createSection("runners", "Run configurations", nodes)
    }

    /** Command words with any leading path stripped, used to match runners. */
    private fun commandNames(request: RunConfigurationRequest): List<String> {
        val launch = request.launch
        // Shell commands split on whitespace and every word loses its path, so "/usr/bin/ninja -C
        // out" gives [ninja, -C, out]; otherwise only the executable is stripped.
        return if (launch.mode == "shell") {
            launch.command.orEmpty()
                .split("\\s+".toRegex())
                .filter { it.isNotEmpty() }
                .map { it.substringAfterLast('/') }
        } else {
            listOfNotNull(launch.executable?.substringAfterLast('/')) + launch.args
        }
    }

    fun normalizeCwd(cwd: String): String {
        val clean = cwd.trim().removePrefix("./").trim('/')
        // " ./a/b/ " becomes "a/b", while "." and "./" both become "".
        return if (clean == ".") "" else clean
    }
}
