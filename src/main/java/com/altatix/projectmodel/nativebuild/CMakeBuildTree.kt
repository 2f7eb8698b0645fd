package com.altatix.projectmodel.nativebuild

import app.build.ProjectFiles
import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path

/**
 * A CMake build directory: [dir] from the root, [path] from the project dir, its `CMakeCache.txt`
 * ([cache]) and its file-API reply folder ([reply]). [preset] is the configure preset that makes it.
 */
data class CMakeBuildTree(
    val dir: String,
    val path: String,
    val label: String,
    val cache: String,
    val reply: String,
    val preset: CMakeConfigurePreset?,
) {
    /** The names of the files in [reply], read from the disk: build folders are often left out of a project's listing. */
    fun replyFiles(files: ProjectFiles): List<String> =
        runCatching { Files.list(files.root().resolve(reply)).use { s -> s.map { it.fileName.toString() }.toList() } }.getOrDefault(emptyList())

    /** The targets of the latest codemodel reply, one per configuration; empty before a configure. */
    fun targets(files: ProjectFiles): List<CMakeTarget> {
        fun json(name: String): JsonNode? =
            files.readText(ProjectFiles.join(reply, name))?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
        val index = replyFiles(files).filter { it.startsWith("index-") && it.endsWith(".json") }.maxOrNull() ?: return emptyList()
        val codemodel = json(index)?.path("reply")?.path("codemodel-v2")?.path("jsonFile")?.asString("")
            ?.ifEmpty { null }?.let(::json) ?: return emptyList()
        // Backtrace files are relative to the top source dir: find that dir from the root.
        val source = codemodel.path("paths").path("source").asString("").let { s ->
            runCatching { files.root().toRealPath().relativize(Path.of(s).toRealPath()).toString() }.getOrDefault("")
        }
        return codemodel.path("configurations").values().flatMap { configuration ->
            configuration.path("targets").values().mapNotNull { ref ->
                val target = json(ref.path("jsonFile").asString("")) ?: return@mapNotNull null
                val graph = target.path("backtraceGraph")
                val node = graph.path("nodes").path(target.path("backtrace").asInt(-1))
                val file = graph.path("files").path(node.path("file").asInt(-1)).asString("").ifEmpty { null }
                val artifact = target.path("artifacts").path(0).path("path").asString("").ifEmpty { null }
                CMakeTarget(
                    name = target.path("name").asString(ref.path("name").asString("")),
                    type = target.path("type").asString(""),
                    configuration = configuration.path("name").asString(""),
                    file = file?.let { if (it.startsWith("/")) null else ProjectFiles.join(source, it) },
                    line = node.path("line").asInt(0).takeIf { it > 0 },
                    tree = path,
                    artifact = artifact?.let { if (it.startsWith("/")) it else ProjectFiles.join(path, it) },
                )
            }
        }
    }
}

/**
 * A target of a configured build tree, read from the CMake file-API codemodel. [file] and [line]
 * point at its `add_executable`/`add_library` call; [artifact] is its first output, from the project dir.
 */
data class CMakeTarget(
    val name: String,
    val type: String,
    val configuration: String,
    val file: String?,
    val line: Int?,
    val tree: String,
    val artifact: String?,
) {
    /** `cmake` arguments that build this target alone. */
    fun buildArgs(): List<String> =
        listOf("--build", tree, "--target", name) + (if (configuration.isBlank()) emptyList() else listOf("--config", configuration))
}
