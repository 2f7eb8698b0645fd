package app.build

import java.nio.file.Path

object ChangedFiles {
    // Paths changed between [base] (HEAD if null) and the working tree, or null if no repository opens
    // or a revision cannot be resolved.
    fun changedFiles(dir: Path, subPath: String, base: String?): List<String>? {
        // The subpath repository is tried first, falling back to the one at dir.
        val repo = (if (subPath.isEmpty()) null else GitRepository.open(dir, subPath)) ?: GitRepository.open(dir) ?: return null
        return repo.use { r ->
            val head = r.resolve(base ?: "HEAD") ?: return@use null
            val worktree = r.resolve("WORKTREE") ?: return@use null
            // A rename contributes both its new and old path; distinct removes repeats.
            r.diff(head, worktree).flatMap { listOfNotNull(it.path, it.oldPath) }.distinct()
        }
    }
}
