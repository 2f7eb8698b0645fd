package com.altatix.compiler.save

import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Reads VS Code's on-save actions: the three axes managed here (organize imports, fix all and
 * reformat) and the settings file they live in.
 */
object ProjectSaveActions {
    /**
     * One discovered contributor to a unit's save actions.
     *
     * - [file] is the workspace-relative `.vscode/settings.json` that was read.
     * - [decided] maps each managed axis that file sets to its resolved boolean.
     */
    data class Choice(
        val file: String,
        val decided: Map<String, Boolean>,
    )

    /**
     * VS Code settings files may hold comments and trailing commas; without these features such
     * files fail to parse and findChoice returns null.
     */
    private val mapper: JsonMapper =
        JsonMapper
            .builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
            .build()

    /**
     * The nearest `.vscode/settings.json` in [workspace] above [dirOfCurrentFile], read with
     * language-scoped settings preferred over the default ones. Only actions that run automatically
     * on save are counted as enabled (`"never"`, or the `false` shorthand, is not). `null` when no
     * such file exists, it is not a JSON object, or it decides none of the managed axes.
     */
    fun findChoice(
        workspace: Path,
        dirOfCurrentFile: Path,
        languageId: String?,
    ): Choice? {
        // The walk ends after the workspace itself; takeWhile also drops any start outside the
        // workspace, giving null.
        val settingsFile =
            generateSequence(dirOfCurrentFile.parent) { it.parentUnlessRoot(workspace) }
                .takeWhile { it.isWithin(workspace) }
                .map { it.settingsFileOf() }
                .firstOrNull { Files.isRegularFile(it) }
                ?: return null
        val root = settingsFile.toJsonObjectOrNull() ?: return null
        val scoped = if (languageId != null) {
            // Only the first bracketed key naming the language counts, so "[kotlin][java]" matches
            // languageId "kotlin".
            root.properties().firstOrNull { e ->
                e.key.startsWith("[") && e.key.contains("[$languageId]")
            }?.value
        } else {
            null
        }
        // Once codeActionsOnSave is present both its axes are decided, false included; reformat
        // only when formatOnSave is a boolean.
        val decided = buildMap {
            root.getSetting(scoped, "editor.codeActionsOnSave")?.let { codeActions ->
                put("organize-imports", codeActions.isActionEnabled("source.organizeImports"))
                put("fix-all", codeActions.isActionEnabled("source.fixAll"))
            }
            root.getSetting(scoped, "editor.formatOnSave")
                ?.takeIf { it.isBoolean }
                ?.let { put("reformat", it.asBoolean()) }
        }
        if (decided.isEmpty()) return null
        // Joined with "/" so the recorded path is the same on every platform.
        return Choice(workspace.relativize(settingsFile).joinToString("/"), decided)
    }

    /**
     * True when [setting] runs on save: listed in an array, or set to `true`, `"explicit"` or
     * `"always"` in an object.
     */
    private fun JsonNode.isActionEnabled(setting: String): Boolean =
        when {
            isArray -> values().any { it.isString && it.asString().matchesKey(setting) }
            isObject -> properties().any {
                it.key.matchesKey(setting) &&
                    (it.value.isBoolean && it.value.asBoolean() || it.value.isString && it.value.asString() in saveModes)
            }
            else -> false
        }

    /** Reads [key], preferring the language-scoped value and falling back to the project-wide one. */
    private fun JsonNode.getSetting(scoped: JsonNode?, key: String): JsonNode? =
        scoped?.get(key)?.takeIf { !it.isNull } ?: get(key)?.takeIf { !it.isNull }

    /**
     * "source.fixAll.eslint" matches "source.fixAll", but "source.fixAllX" does not.
     */
    private fun String.matchesKey(setting: String): Boolean = this == setting || startsWith("$setting.")

    private fun Path.parentUnlessRoot(root: Path): Path? = takeIf { it != root }?.parent

    /**
     * Compares whole path segments, so /ws2 is not within /ws.
     */
    private fun Path.isWithin(dir: Path): Boolean = startsWith(dir)

    private fun Path.settingsFileOf(): Path = resolve(".vscode").resolve("settings.json")

    /**
     * Unreadable or malformed files give null instead of throwing.
     */
    private fun Path.toJsonObjectOrNull(): JsonNode? =
        runCatching { mapper.readTree(Files.readString(this)) }.getOrNull()?.takeIf { it.isObject }

    private val saveModes = setOf("explicit", "always")
}
