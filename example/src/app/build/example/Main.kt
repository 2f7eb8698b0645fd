package app.build.example

import app.build.CommandLine
import app.build.CompilerModule
import app.build.EnvPathLocator
import app.build.ProjectFiles
import com.altatix.client.request.RunLaunch
import java.nio.file.Files
import java.nio.file.Path

/**
 * The host's part, for one folder: lists its files, asks the module for the folder's build units,
 * and prints each unit with its check command (and its setup step, when it needs one).
 *
 *     mvn -q -B compile exec:java -Dexec.args=/some/folder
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
    }
    dataDir.toFile().deleteRecursively()
}

private fun show(launch: RunLaunch): String =
    if (launch.mode == "shell") "${launch.interpreter ?: "/bin/sh"} -c ${CommandLine.shellQuote(launch.command.orEmpty())}"
    else (listOfNotNull(launch.executable) + launch.args).joinToString(" ") { CommandLine.shellQuote(it) }
