package com.altatix.projectmodel.nativebuild

import app.build.ProjectFiles
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path

/** A `vcpkg.json` manifest and the ports it depends on. */
class VcpkgManifest(
    val file: String,
    val dependencies: List<NativeDependency>,
) {
    companion object {
        /** The manifest of [dir], or null when it has none or it is not JSON. */
        fun find(dir: String, files: ProjectFiles): VcpkgManifest? {
            val file = ProjectFiles.join(dir, "vcpkg.json")
            val text = files.readText(file) ?: return null
            val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
            val lines = text.lines()
            val from = lines.indexOfFirst { "\"dependencies\"" in it }.coerceAtLeast(0)
            val dependencies = root.path("dependencies").values().mapNotNull { entry ->
                val name = (if (entry.isString) entry.asString() else entry.path("name").asString("")).ifEmpty { return@mapNotNull null }
                val detail = listOfNotNull(
                    entry.path("version>=").asString("").ifEmpty { null }?.let { "≥ $it" },
                    entry.path("features").values().joinToString(", ") { f -> f.asString(f.path("name").asString("")) }
                        .ifEmpty { null }?.let { "features: $it" },
                    entry.path("platform").asString("").ifEmpty { null },
                ).joinToString(" · ").ifEmpty { null }
                val index = (from until lines.size).firstOrNull { "\"$name\"" in lines[it] }
                NativeDependency(name, detail, file, index?.plus(1))
            }
            return VcpkgManifest(file, dependencies)
        }

        /** [path] when it is a vcpkg checkout (it holds `.vcpkg-root`), else null. */
        fun probeRoot(path: Path): Path? = path.takeIf { Files.isRegularFile(it.resolve(".vcpkg-root")) }
    }
}
