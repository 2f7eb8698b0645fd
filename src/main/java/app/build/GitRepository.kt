package app.build

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/**
 * A git repository, read through the `git` program: revisions by name, and the files changed
 * between two of them. Paths are relative to the folder it was opened for; files of the
 * repository outside that folder are left out.
 */
class GitRepository private constructor(private val top: Path, private val base: Path) : AutoCloseable {
    /** A resolved revision: a commit id, or [WORKTREE] for the files on disk. */
    data class Rev(val id: String)

    /** A changed file; [oldPath] is where it was before a rename or copy. */
    data class Change(val path: String?, val oldPath: String?)

    /** [rev] as a commit, or the working tree for [WORKTREE]; null when git knows no such revision. */
    fun resolve(rev: String): Rev? =
        if (rev == WORKTREE) Rev(WORKTREE)
        else git(top, "rev-parse", "--verify", "--quiet", "$rev^{commit}")?.trim()?.let(::Rev)

    /** The files that differ between [from] and [to]; against the working tree, untracked files count too. */
    fun diff(from: Rev, to: Rev): List<Change> {
        val revs = listOf(from.id, to.id).filter { it != WORKTREE }
        val fields = git(top, "diff", "--name-status", "-z", "-M", *revs.toTypedArray(), "--").orEmpty().split('\u0000')
        val changes = mutableListOf<Change>()
        var i = 0
        while (i + 1 < fields.size && fields[i].isNotEmpty()) {
            // A rename (R) or copy (C) names the old path, then the new one.
            val renamed = fields[i][0] in "RC"
            changes += if (renamed) Change(local(fields[i + 2]), local(fields[i + 1])) else Change(local(fields[i + 1]), null)
            i += if (renamed) 3 else 2
        }
        if (revs.size < 2) {
            git(top, "ls-files", "--others", "--exclude-standard", "-z").orEmpty().split('\u0000')
                .filter { it.isNotEmpty() }.forEach { changes += Change(local(it), null) }
        }
        return changes.filter { it.path != null || it.oldPath != null }
    }

    /** The repository's [path] relative to the folder it was opened for, or null outside it. */
    private fun local(path: String): String? =
        top.resolve(path).normalize().takeIf { it.startsWith(base) }?.let { base.relativize(it).invariantSeparatorsPathString }

    override fun close() = Unit

    companion object {
        /** The pseudo-revision of the files on disk. */
        const val WORKTREE = "WORKTREE"

        /** The repository holding [dir]'s folder [subPath], with paths relative to [dir]. */
        fun open(dir: Path, subPath: String): GitRepository? = open(dir.resolve(subPath), dir)

        /** The repository holding [dir], with paths relative to it; null when [dir] is in none. */
        fun open(dir: Path): GitRepository? = open(dir, dir)

        private fun open(at: Path, base: Path): GitRepository? {
            if (!Files.isDirectory(at)) return null
            val top = git(at, "rev-parse", "--show-toplevel")?.trim() ?: return null
            return GitRepository(Path.of(top), base.toRealPath())
        }

        /** What git writes to stdout, or null when it fails. */
        private fun git(dir: Path, vararg args: String): String? =
            runBlocking { LocalProcessRunner().run(ProcessSpec(listOf("git", *args), dir), 60.seconds) }
                .takeIf { it.ok }?.output
    }
}
