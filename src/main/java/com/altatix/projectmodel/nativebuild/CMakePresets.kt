/*
 * Loads the CMake presets of one project dir. include() reads each presets file once into an
 * ordered map and follows its include list from that file's own directory. raw() merges the
 * presets of one kind across all files by name. lookup() walks inherits to find the first preset
 * that sets a key, and expand() fills in the macros. Configure presets are built from these, while
 * build and test presets resolve inherits only among their own kind.
 */
package com.altatix.projectmodel.nativebuild

import app.build.ProjectFiles
import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** A visible configure preset, its macros expanded. [path] is the binary dir relative to the project dir. */
data class CMakeConfigurePreset(
    val name: String,
    val label: String,
    val generator: String?,
    val buildType: String?,
    val path: String,
    val toolchainFile: String?,
    val file: String?,
)

/** A visible build or test preset and the configure preset it runs on. */
data class CMakeStepPreset(
    val name: String,
    val label: String,
    val configurePreset: String?,
    val configuration: String?,
    val file: String?,
)

/**
 * The presets of `CMakePresets.json` and `CMakeUserPresets.json` in one project dir, with their
 * `include`s and `inherits` resolved. Hidden presets are left out. [files] are the root-relative
 * presets files read.
 */
class CMakePresets(
    val files: List<String>,
    val configure: List<CMakeConfigurePreset>,
    val build: List<CMakeStepPreset>,
    val test: List<CMakeStepPreset>,
) {
    /**
     * Only visible configure presets count; build or test presets alone leave this false.
     */
    val any: Boolean get() = configure.isNotEmpty()

    /**
     * A null or unknown name gives null.
     */
    fun configure(name: String?): CMakeConfigurePreset? = configure.firstOrNull { it.name == name }

    companion object {
        /**
         * The project file is read before the user file, so its presets come first in read.
         */
        val FILE_NAMES = listOf("CMakePresets.json", "CMakeUserPresets.json")

        /** Reads the presets files of [dir]; [env] answers `$env{…}` macros. */
        fun load(dir: String, files: ProjectFiles, env: Map<String, String>): CMakePresets {
            // The insertion order decides which file wins when two presets share a name in raw().
            val read = LinkedHashMap<String, JsonNode>()
            fun include(path: String) {
                // The path is recorded before includes are followed, so a file that includes
                // itself or an earlier file stops here.
                if (path in read) return
                // An unreadable or non-JSON file is skipped, and so are its includes.
                val node = files.readText(path)?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() } ?: return
                read[path] = node
                node.path("include").values().forEach { include(ProjectFiles.join(ProjectFiles.parentDir(path), it.asString())) }
            }
            FILE_NAMES.forEach { include(ProjectFiles.join(dir, it)) }
            // associateBy keeps the last file's preset for a duplicate name. Presets with no name
            // share the "" key, which visible() drops.
            fun raw(kind: String) = read.flatMap { (file, node) -> node.path(kind).values().map { file to it } }
                .associateBy { it.second.path("name").asString("") }
            val configure = raw("configurePresets")
            // The absolute, normalized project dir, used for ${sourceDir} and by relative().
            val source = files.root().resolve(dir).toAbsolutePath().normalize().toString()

            /** The preset's [key], from itself or the first preset it inherits that sets it. */
            fun lookup(all: Map<String, Pair<String, JsonNode>>, name: String, key: String, seen: Set<String> = emptySet()): JsonNode? {
                val node = all[name]?.second ?: return null
                // A value set on the preset itself wins over all of its parents.
                node.get(key)?.let { return it }
                // inherits may be a single string or an array, and parents are tried in the listed
                // order, depth first.
                val parents = node.path("inherits").let { if (it.isString) listOf(it) else it.values() }
                // seen holds every name on the current path, so a cycle such as a inherits b, b
                // inherits a ends with null.
                return parents.map { it.asString() }.filter { it !in seen }
                    .firstNotNullOfOrNull { lookup(all, it, key, seen + name) }
            }

            // Handles $env{X}, $penv{X} and ${name}; an unknown ${...} is left as written.
            // Regex.replace does not rescan its output, so substituted values are not expanded
            // again.
            fun expand(text: String, name: String, file: String): String =
                Regex("""\$(env|penv)?\{([^}]*)}""").replace(text) { m ->
                    val key = m.groupValues[2]
                    // Group 1 is empty for a plain ${...} macro.
                    when (m.groupValues[1]) {
                        "env" -> lookup(configure, name, "environment")?.get(key)?.asString() ?: env[key].orEmpty()
                        "penv" -> env[key].orEmpty()
                        else -> when (key) {
                            "sourceDir" -> source
                            "sourceParentDir" -> source.substringBeforeLast('/')
                            "sourceDirName" -> source.substringAfterLast('/')
                            "presetName" -> name
                            "generator" -> lookup(configure, name, "generator")?.asString().orEmpty()
                            "hostSystemName" -> System.getProperty("os.name")
                            "fileDir" -> files.root().resolve(ProjectFiles.parentDir(file)).toAbsolutePath().normalize().toString()
                            "dollar" -> "$"
                            "pathListSep" -> java.io.File.pathSeparator
                            else -> m.value
                        }
                    }
                }

            /** [path] relative to [source] when it lies inside it. */
            fun relative(path: String): String =
                if (path == source || path.startsWith("$source/")) ProjectFiles.normalize(path.removePrefix(source))
                else path

            // Hidden presets are filtered only here, so lookup() can still inherit from them.
            fun visible(all: Map<String, Pair<String, JsonNode>>) =
                all.filter { (name, v) -> name.isNotEmpty() && !v.second.path("hidden").asBoolean(false) }

            // cacheVariables comes whole from the nearest preset that sets it, so variables are
            // not merged across inherits. An entry may be a plain string or an object with a value
            // field.
            fun cacheValue(name: String, variable: String): String? =
                lookup(configure, name, "cacheVariables")?.get(variable)
                    ?.let { if (it.isObject) it.path("value") else it }?.asString()?.let { expand(it, name, configure.getValue(name).first) }

            // binaryDir defaults to "build", and a toolchainFile setting wins over the
            // CMAKE_TOOLCHAIN_FILE cache variable. Macros expand against the preset's own file
            // even when the value is inherited.
            val configurePresets = visible(configure).map { (name, entry) ->
                val (file, node) = entry
                CMakeConfigurePreset(
                    name = name,
                    label = node.path("displayName").asString("").ifEmpty { name },
                    generator = lookup(configure, name, "generator")?.asString(),
                    buildType = cacheValue(name, "CMAKE_BUILD_TYPE"),
                    path = lookup(configure, name, "binaryDir")?.asString()?.let { relative(expand(it, name, file)) } ?: "build",
                    toolchainFile = lookup(configure, name, "toolchainFile")?.asString()?.let { expand(it, name, file) }
                        ?: cacheValue(name, "CMAKE_TOOLCHAIN_FILE"),
                    file = file,
                )
            }

            // The configurePreset name is not checked against the configure list.
            fun steps(kind: String): List<CMakeStepPreset> {
                val all = raw(kind)
                return visible(all).map { (name, entry) ->
                    CMakeStepPreset(
                        name = name,
                        label = entry.second.path("displayName").asString("").ifEmpty { name },
                        configurePreset = lookup(all, name, "configurePreset")?.asString(),
                        configuration = lookup(all, name, "configuration")?.asString(),
                        file = entry.first,
                    )
                }
            }
            // files lists every file read, includes too, in the order read.
            return CMakePresets(read.keys.toList(), configurePresets, steps("buildPresets"), steps("testPresets"))
        }
    }
}
