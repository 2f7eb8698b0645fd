package app.build.example

import app.build.CommandLine
import app.build.CompilerModule
import app.build.EnvPathLocator
import app.build.ProjectFiles
import com.altatix.ai.agent.ToolCall
import com.altatix.client.Json
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The host's part, for one folder: lists its files, asks the module for the folder's build units,
 * and prints each unit with its check command (and its setup step, when it needs one); then checks
 * every unit through the build service and prints how each ended and the problems found; last, the
 * folder's build panels: its projects, and the first one's tree; and what the assistant's read_builds
 * tool answers about them.
 *
 *     mvn -q -B process-classes exec:java -Dexec.args=/some/folder
 */
fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val files = ProjectFiles.scan(folder)
    val finder = EnvPathLocator()
    val dataDir = Files.createTempDirectory("compiler-example")
    CompilerModule(dataDir).use { module ->
        val units = module.tools.collectUnits(files)
        if (units.isEmpty()) println("No build units in $folder")
        for (unit in units) {
            val tool = module.tools.findTool(unit.tool) ?: continue
            println("${unit.id}  ${unit.name}  (${tool.label}, ${unit.manifest})")
            val check = runCatching { tool.createLaunch(unit, files, finder) }
            check.onSuccess { println("    check: ${show(it.launch)}") }
                .onFailure { println("    check: none (${it.message})") }
            tool.createInvocation(unit, files, finder)?.let { println("    setup: ${it.command}  (${it.reason})") }
        }
        if (units.isNotEmpty()) runBlocking {
            val service = module.buildService
            service.build(folder, files.paths, emptyList(), false)
            // The status follows each unit's check until none is waiting or running.
            val running = setOf("waiting", "installing", "building")
            val status = service.statusFlow().first { all -> all.any { it.root == folder.toString() && it.units.none { u -> u.state in running } } }
                .first { it.root == folder.toString() }
            for (unit in status.units) println("${unit.id}: ${unit.state.ifEmpty { "not built" }}, ${unit.errors} errors, ${unit.warnings} warnings")
            for (problem in service.problems(folder).problems) println("${problem.path}:${problem.line}: ${problem.severity}: ${problem.message}")
        }
        runBlocking {
            val structure = module.structure.structure(folder, files.paths)
            for (project in structure.projects) println("panel ${project.id}  ${project.name}  (${project.label}, ${project.manifest})")
            structure.projects.firstOrNull()?.let { printTree(module.structure.structureTree(folder, files.paths, it.id).tree, "    ") }
            // The assistant's read_builds tool: the same projects as text, with the command each task runs.
            module.openFolder = folder
            if (structure.projects.isNotEmpty()) println(module.agentTools.single { it.name == "read_builds" }.execute(ToolCall(Json.mapper.createObjectNode())).text)
        }
    }
    dataDir.toFile().deleteRecursively()
}

private fun show(launch: RunLaunch): String =
    if (launch.mode == "shell") "${launch.interpreter ?: "/bin/sh"} -c ${CommandLine.shellQuote(launch.command.orEmpty())}"
    else (listOfNotNull(launch.executable) + launch.args).joinToString(" ") { CommandLine.shellQuote(it) }

private fun printTree(nodes: List<BuildPanelNodeResponse>, indent: String) {
    for (node in nodes) {
        println("$indent${node.name}")
        printTree(node.children, "$indent  ")
    }
}
