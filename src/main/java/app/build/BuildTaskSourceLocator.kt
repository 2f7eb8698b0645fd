/*
 * Maps a task to the build-file snippet that declares it, and returns the file, a reason, the
 * declaring line and a line window with its text. locate picks the declaring file and swaps a
 * settings file for the build file beside it. It reads that file and sends Gradle tasks to
 * locateInGradle and every other analyzer to locateInText. Both paths end in buildResponse, which
 * clips the window to the file. Every file read goes through readSourceFile, and a null read in
 * locate ends the lookup with null.
 */
package app.build

import com.altatix.client.response.BuildTaskSourceResponse
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.go.GoMod
import com.altatix.projectmodel.gradle.GradleScript
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Resolves where a task is built and surfaces that build snippet.
 */
object BuildTaskSourceLocator {

    /**
     * Resolves [taskId] (`<analyzer>:<module path>`) to the build snippet that declares the task.
     *
     * @param sourceKey Key of the task; for Gradle its last `:` segment is the task name.
     * @param taskSource Path of the build file the task came from, or null.
     */
    fun locate(
        root: Path,
        taskId: String,
        sourceKey: String,
        taskSource: String?,
    ): BuildTaskSourceResponse? {
        // With no ':' the whole id becomes the analyzer and the module is empty, so
        // "gradle:app/core" gives "gradle" and "app/core", and "gradle:." gives "gradle" and "".
        val analyzer = taskId.substringBefore(':')
        val moduleName = taskId.substringAfter(':', missingDelimiterValue = "").let { if (it == ".") "" else it }

        // A typescript `.json` key is the defining file itself; otherwise the task's source file is.
        val declaringFile = sourceKey.takeIf { analyzer == "typescript" && it.endsWith(".json") }
            ?: taskSource?.takeIf { it.isNotBlank() }
            ?: return null

        // A settings file stands for the build file in its directory.
        val searchFile = if (declaringFile.substringAfterLast('/').startsWith("settings.gradle")) {
            // Tries build.gradle.kts and then build.gradle in the settings file's directory, and
            // gives up if neither can be read.
            findBuildFile(root, ProjectFiles.parentDir(declaringFile)) ?: return null
        } else {
            declaringFile
        }
        val content = readSourceFile(root, searchFile) ?: return null
        return if (analyzer == "gradle") {
            // Only the last segment of the key is the task name, so ":app:assemble" gives
            // "assemble".
            locateInGradle(root, moduleName, searchFile, content, sourceKey.substringAfterLast(':'))
        } else {
            locateInText(searchFile, content, sourceKey)
        }
    }

    private fun locateInGradle(
        root: Path,
        moduleName: String,
        declaringFile: String,
        declaringContent: String,
        taskName: String,
    ): BuildTaskSourceResponse? {
        val buildFile = findBuildFile(root, moduleName)
        // When the module's build file is the declaring file itself, it is neither read nor parsed
        // a second time, and buildContent stays null.
        val buildContent = buildFile
            ?.takeIf { it != declaringFile }
            ?.let { readSourceFile(root, it) }
        // A missing catalog reaches CatalogParser.parse as null.
        val catalog = CatalogParser.parse(readSourceFile(root, ProjectFiles.join(moduleName, "gradle/libs.versions.toml")))
        // Convention scripts are resolved only when TaskOriginFinder asks for a plugin id, and the
        // lookup uses the module directory as its base.
        val conventionLookup = { id: String -> conventionScript(moduleName, root, id) }

        // An unparseable declaring file becomes an empty script, so the search can still go
        // through the build script and the catalog.
        val declaringScript = GradleScriptParser.parse(declaringFile, declaringContent) ?: GradleScript()
        val buildScript = buildContent?.let { GradleScriptParser.parse(buildFile!!, it) }

        val origin = TaskOriginFinder.findTaskOrigin(taskName, declaringScript, buildScript, catalog, conventionLookup)

        val resolvedFile: String
        val resolvedContent: String
        return if (origin != null) {
            // A top-level origin points into the module's own build file.
            if (origin.top) {
                resolvedFile = buildFile!!
                resolvedContent = buildContent!!
            } else {
                resolvedFile = declaringFile
                resolvedContent = declaringContent
            }
            // If no enclosing block is found, the snippet is the origin line alone.
            val block = GradleScriptParser.blockRange(resolvedFile, resolvedContent, origin.line)
                ?: IntRange(origin.line, origin.line)
            buildResponse(resolvedFile, origin.why, resolvedContent, origin.line, block)
        } else {
            // This response names only the file and an explanation, with no line or window
            // arguments.
            BuildTaskSourceResponse(
                declaringFile,
                "Nothing in its build files registers $taskName or applies a plugin known " +
                    "to bring it: a plugin applied by code, or Gradle itself, adds it.",
            )
        }
    }

    /**
     * Cargo and pyproject files point at their declaring table, found in the file's own TOML tree;
     * other files are shown whole.
     */
    fun locateInText(relative: String, content: String, sourceKey: String): BuildTaskSourceResponse? {
        val lines = content.lines()
        val fileName = relative.substringAfterLast('/')
        val section = when (fileName) {
            "Cargo.toml" -> "package"
            "pyproject.toml" -> "project"
            else -> null
        }
        // The TOML tree is parsed only for the two known file names.
        val tree = section?.let { TomlTree.parse(content) }
        val table = tree?.table(listOf(section))
        if (tree != null && table != null) {
            val taskName = sourceKey.substringBefore(' ')
            // A sourceKey of "demo build" matches an entry name = "demo" or name = 'demo'; without
            // a match, the table header line is reported.
            val declaringLine = tree.entries(listOf(section))
                .find { it.key == listOf("name") && it.value.trim().removeSurrounding("\"").removeSurrounding("'") == taskName }
                ?.line
                ?: table.line
            // End line: last non-blank line of the table.
            val endLine = (table.end downTo table.line)
                .first { it == table.line || !lines.getOrNull(it - 1).isNullOrBlank() }
            return buildResponse(relative, "The [$section] section of $fileName declares it.", content, declaringLine, IntRange(table.line, endLine))
        }
        val declaringLine = when {
            fileName == "go.mod" -> GoMod(content).directives("module").firstOrNull()?.line
            fileName.endsWith(".json") -> JsonPositions.lineOf(content, listOf("compilerOptions"))
                ?: JsonPositions.lineOf(content, listOf("references"))
            else -> null
        }
        // Empty content gives indexOfLast -1, coerced to 0, so the window is 1..1.
        return buildResponse(relative, "$fileName builds it.", content, declaringLine ?: 1, IntRange(1, lines.indexOfLast { it.isNotBlank() }.coerceAtLeast(0) + 1))
    }

    private fun buildResponse(file: String, why: String, content: String, line: Int, window: IntRange): BuildTaskSourceResponse {
        val allLines = content.lines()
        val snippetLines = allLines.subList(
            (window.first - 1).coerceIn(0, allLines.size),
            window.last.coerceIn(0, allLines.size),
        )
        return BuildTaskSourceResponse(
            file,
            why,
            line,
            window.first,
            window.first + snippetLines.size - 1,
            snippetLines.joinToString("\n"),
        )
    }

    /**
     * The Kotlin script is tried before the Groovy one.
     */
    private val buildFileNames = listOf("build.gradle.kts", "build.gradle")

    /**
     * A file counts as present only if readSourceFile accepts it, so oversized or escaping files
     * are treated as missing.
     */
    private fun findBuildFile(root: Path, moduleName: String): String? = buildFileNames
        .map { ProjectFiles.join(moduleName, it) }
        .find { readSourceFile(root, it) != null }

    /** Reject traversal outside [root] and non-regular/oversized files before reading. */
    fun readSourceFile(root: Path, relative: String): String? = try {
        val canonicalRoot = root.toRealPath()
        // normalize collapses ".." before the prefix check, and the later toRealPath check rejects
        // symlinks that lead outside the root; the size limit is 256 KiB.
        val file = canonicalRoot.resolve(relative).normalize()
        if (!file.startsWith(canonicalRoot) ||
            !Files.isRegularFile(file) ||
            !file.toRealPath().startsWith(canonicalRoot) ||
            Files.size(file) > 262_144L) {
            null
        } else {
            // Invalid UTF-8 raises a CharacterCodingException, an IOException, and so yields null.
            Files.readString(file, StandardCharsets.UTF_8)
        }
    } catch (_: IOException) {
        null
    } catch (_: InvalidPathException) {
        null
    }

    /**
     * {id} is replaced by the plugin id, and the Kotlin path is tried first.
     */
    private val conventionScriptPaths = listOf(
        "buildSrc/src/main/kotlin/{id}.gradle.kts",
        "buildSrc/src/main/groovy/{id}.gradle",
    )

    private fun conventionScript(moduleName: String, root: Path, id: String): GradleScript? {
        for (path in conventionScriptPaths.map { ProjectFiles.join(moduleName, it.replace("{id}", id)) }) {
            // A missing or unparseable candidate moves on to the next path, and the first script
            // that parses is returned.
            return GradleScriptParser.parse(path, readSourceFile(root, path) ?: continue) ?: continue
        }
        return null
    }

}
