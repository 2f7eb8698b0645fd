package app.build

import com.altatix.client.response.BazelTargetRefResponse
import java.nio.file.Path

/**
 * Resolves what a user gives (a workspace-relative label like `java/core`, or a file path) to a
 * Bazel label (`//java/core:core`) of one workspace under the open folder.
 */
class LabelResolver private constructor(
    val workspace: BazelWorkspace,
    val root: Path,
    val buildFiles: List<String>,
    val folder: String,
) {
    val workspaceName = BazelWorkspace.encodeWorkspace(folder)

    /**
     * This workspace's targets. A failure of the workspace tool is reported as a
     * [ToolInputException] carrying its message.
     */
    suspend fun loadIndex(): RuleGraph =
        try {
            workspace.loadIndex(root, buildFiles, workspaceName)
        } catch (t: ToolException) {
            // Tool failures keep their message but become input errors for the caller.
            throw ToolInputException(t.message)
        }

    /**
     * The label [label] denotes, or throws [ToolInputException] naming close matches when it
     * points at no target.
     */
    suspend fun resolveLabel(label: String): String {
        // The trimmed label is tried as given, so a query that already matches a target is never
        // rewritten.
        val query = label.trim()
        // The index is reloaded from the workspace on every call; nothing is cached here.
        val index = loadIndex()
        // Tried as given first, then spelled as a `//` label.
        index.findRule(query)?.let { return it.label }
        val asLabel =
            if (query.startsWith("//") || query.startsWith("@")) query else "//" + query.trimStart('/', ':')
        index.findRule(asLabel)?.let { return it.label }
        // A target of another repository is not known here.
        KeyFormat.nameFromSpec(query)?.let {
            throw ToolInputException("`$query` is in another repository (`$it`): only the workspace's own targets (`//package:name`) are known here.")
        }
        // Suggestions: targets matching the name, else the targets of the label's package.
        val normalized = KeyFormat.normalizeKey(asLabel) ?: asLabel
        // The package's targets are listed only when the name search finds nothing.
        val suggestions =
            findTargetLabels(KeyFormat.nameOf(normalized).substringAfterLast('/'))
                .ifEmpty { findTargetLabels("//" + KeyFormat.packageOf(normalized) + ":") }
        throw ToolInputException(BazelMessages.describeMissingTarget(query, folder, index.index().source, index.index().partial, suggestions))
    }

    /** Labels of the targets matching [query]; none for a blank query. */
    private suspend fun findTargetLabels(query: String): List<String> {
        // An empty list here lets the caller fall back to the package listing.
        if (query.isBlank()) return emptyList()
        return try {
            workspace.targets(root, buildFiles, workspaceName, query, limit = 5).targets.map { it.label }
        } catch (e: ToolException) {
            throw ToolInputException(e.message)
        }
    }

    /** Describes the target [key] as found in the already-loaded [index]. */
    fun describeTarget(index: RuleGraph, key: String): String {
        val rule = index.findRule(key)
        // Null when the key names no target or the target has no file.
        val relative = rule?.file?.let { ProjectFiles.join(folder, it) }
        return BazelMessages.describeTargetRef(
            BazelTargetRefResponse(label = key, kind = rule?.kind, file = relative, line = rule?.line),
        )
    }

    companion object {
        suspend fun create(
            workspaceProvider: () -> BazelWorkspace,
            rootDirProvider: () -> Path?,
            bazelFilesProvider: suspend () -> List<String>,
            folder: String?,
        ): LabelResolver {
            val root = rootDirProvider() ?: throw ToolInputException("No folder is open.")
            val buildFiles = bazelFilesProvider()
            return LabelResolver(workspaceProvider(), root, buildFiles, BazelMessages.resolveWorkspace(buildFiles, folder))
        }

        /**
         * For a file path: `file` may be absolute under the open folder or relative to it; a file
         * in no workspace of the folder is reported as a [ToolInputException].
         */
        suspend fun openForFile(
            workspaceProvider: () -> BazelWorkspace,
            rootDirProvider: () -> Path?,
            bazelFilesProvider: suspend () -> List<String>,
            file: String,
        ): LabelResolver {
            val root = rootDirProvider() ?: throw ToolInputException("No folder is open.")
            val buildFiles = bazelFilesProvider()
            // A file outside the root or written with `\` is kept unchanged and must still match a
            // workspace root.
            val relative = toRelativePath(root, file)
            val workspace = workspaceProvider()
            val folder =
                workspace.longestMatchingRoot(buildFiles, relative)
                    ?: throw ToolInputException("`$relative` is in no Bazel workspace of this folder. The workspaces: ${BazelMessages.listWorkspaces(BazelMessages.findWorkspaces(buildFiles))}.")
            return LabelResolver(workspace, root, buildFiles, BazelWorkspace.decodeWorkspace(folder))
        }

        /**
         * [file] without the [root] prefix and a leading `./`. Only the root's `\` are turned into
         * `/`; the file path is left as given.
         */
        fun toRelativePath(
            root: Path,
            file: String,
        ): String =
            file
                .trim()
                .removePrefix(root.toString().replace('\\', '/') + "/")
                .removePrefix("./")
    }
}
