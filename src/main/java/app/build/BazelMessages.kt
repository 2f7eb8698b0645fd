/*
 * Turns Bazel workspace, target and command data into short markdown text, picks one workspace out
 * of a list of file paths, and reads single fields of a JSON record. resolveWorkspace builds on
 * findWorkspaces, and both reject bad input by throwing ToolInputException, with listWorkspaces
 * naming the known workspaces in the message. The JSON readers treat a missing field, a JSON null
 * and a blank value alike as absent.
 */
package app.build

import com.altatix.client.response.BazelTargetRefResponse
import tools.jackson.databind.JsonNode

/**
 * Bazel tool support: the text the model reads back about workspaces, targets and commands,
 * and readers for single fields of a JSON record.
 */
internal object BazelMessages {
    /**
     * Any source other than "sync", null included, counts as read from BUILD files, and partial
     * only matters once source is "sync".
     */
    fun describeSource(source: String?, partial: Boolean): String = when {
        source != "sync" ->
            "Read from the BUILD files. Sync asks Bazel, which also knows macros, globs and selects."
        partial ->
            "From Bazel, but some packages did not load: their targets are missing. " +
                "The Sync run’s log says which."
        else -> "From Bazel’s last Sync."
    }

    /** A label or path as one backquoted markdown span; the top folder, "", shows as `.`. */
    fun quoteLabel(label: String): String = "`${label.ifEmpty { "." }.replace("`", "'")}`"

    fun describeTargetRef(ref: BazelTargetRefResponse): String {
        val how = listOfNotNull(
            ref.kind, ref.attribute, ref.through?.let { "through $it" },
        )
        val where = ref.file?.let { " $it" + (ref.line?.let { n -> ":$n" } ?: "") }.orEmpty()
        return ref.label + (if (how.isEmpty()) "" else how.joinToString(", ", " (", ")")) + where
    }

    /**
     * One page of a listing: the header (numbered when the page does not start at the first
     * entry), the page's entries, and — when something is left — a line saying how to get it.
     */
    fun listPreview(
        title: String,
        items: List<String>,
        count: Int = items.size,
        from: Int = 1,
        limit: Int = 40,
        more: (from: Int) -> String,
    ): List<String> {
        if (count == 0) return listOf("$title: none")
        // items holds the whole listing and from counts from 1, so a from below 1 is read as 1.
        val start = from.coerceAtLeast(1)
        val shown = items.drop(start - 1).take(limit)
        val header = if (start == 1) "$title ($count):" else "$title ($count), from item $start:"
        if (shown.isEmpty()) return listOf(header, "(none from there on)")
        // E.g. count 100, from 41, limit 40: entries 41 to 80 are shown, left is 100 - 40 - 40 =
        // 20, and the hint asks more for 81.
        val left = count - (start - 1) - shown.size
        return listOf(header) + shown.map { "- $it" } +
            listOfNotNull("($left more: ${more(start + shown.size)})".takeIf { left > 0 })
    }

    /** `1 file` / `3 files`. */
    fun pluralize(count: Int, word: String): String = if (count == 1) "1 $word" else "$count ${word}s"

    /** The markdown line showing the command to run, when it has between 1 and 40 arguments. */
    fun describeCommand(subcommand: String, args: List<String>, workspace: String): String? {
        // More than 40 arguments, or none, gives null rather than a line.
        if (args.isEmpty() || args.size > 40) return null
        return "`bazel $subcommand ${args.joinToString(" ")}`, run in ${quoteLabel(workspace)}"
    }

    fun resolveWorkspace(workspaces: List<String>, spec: String?): String {
        val all = findWorkspaces(workspaces)
        if (spec == null) {
            // Only a folder with exactly one workspace needs no spec; with several, the error
            // lists them.
            return all.singleOrNull() ?: throw ToolInputException(
                "This folder has ${all.size} Bazel workspaces: ${listWorkspaces(all)}. Say which one with `workspace`."
            )
        }
        // E.g. "bazel:./apps/web/" becomes "apps/web", and "." becomes "", the top folder.
        val wanted = spec.removePrefix("bazel:").removePrefix("./").trim('/').let { if (it == ".") "" else it }
        all.firstOrNull { it == wanted }?.let { return it }
        // An exact path wins first; a last folder name such as "web" only matches when one
        // workspace ends in it, so "apps/web" beside "libs/web" is an error.
        all.filter { it.substringAfterLast('/') == wanted }.singleOrNull()?.let { return it }
        throw ToolInputException("No Bazel workspace is \"$spec\". The workspaces: ${listWorkspaces(all)}.")
    }

    fun findWorkspaces(paths: List<String>): List<String> {
        // Each workspace is the parent folder of a picked marker path; an empty result throws, so
        // callers never get an empty list.
        val all = BazelBuildFiles.pickMarkerPerDir(paths).map(ProjectFiles::parentDir)
        if (all.isEmpty()) throw ToolInputException(
            "No Bazel workspace (a folder with MODULE.bazel, WORKSPACE or REPO.bazel) is in this folder."
        )
        return all
    }

    fun listWorkspaces(paths: List<String>): String =
        paths.take(40).joinToString { quoteLabel(it) } +
            (paths.size - 40).takeIf { it > 0 }?.let { " and $it more (read_builds lists every project)" }.orEmpty()

    fun describeMissingTarget(
        target: String,
        workspace: String,
        source: String,
        partial: Boolean,
        near: List<String>,
    ): String {
        val what = when {
            source != "sync" ->
                "No target `$target` is written in the BUILD files of Bazel workspace " +
                    "${quoteLabel(workspace)}. A macro may make it: Sync (in the Bazel panel) asks Bazel for every target."
            partial ->
                "No target `$target` is in Bazel workspace ${quoteLabel(workspace)}, as Bazel’s last Sync " +
                    "has it; some packages did not load then, so it may be in one of them."
            else ->
                "No target `$target` is in Bazel workspace ${quoteLabel(workspace)}, as Bazel’s last Sync has it."
        }
        return if (near.isEmpty()) what else what + " Targets near it: ${near.joinToString { "`$it`" }}."
    }

    /** A scalar field as trimmed text, or null when it is missing, null, a container or blank. */
    fun readString(node: JsonNode, field: String): String? {
        val value = node.get(field) ?: return null
        // Arrays and objects are not read as text, so they give null too.
        if (value.isNull || value.isContainer) return null
        return value.asString()?.trim()?.takeIf { it.isNotBlank() }
    }

    fun readPositiveInt(node: JsonNode, field: String): Int? {
        val value = node.get(field) ?: return null
        if (value.isNull || value.isContainer) return null
        // Zero, negatives and values that convert to no number all give null.
        return value.asInt(0).takeIf { it > 0 }
    }

    fun readStringList(node: JsonNode, field: String): List<String>? {
        val value = node.get(field) ?: return null
        if (value.isNull) return null
        // Blank array entries are dropped; a single scalar becomes a one-entry list, while a blank
        // one or an object gives an empty list, not null.
        return if (value.isArray) value.mapNotNull { it.asString("").trim().takeIf(String::isNotEmpty) }
        else listOfNotNull(readString(node, field))
    }

}
