/*
 * Converts a build unit's diagnostics into stored problems with root-relative, slash-separated
 * paths. collectProblems maps each diagnostic through toStoredProblem, drops the nulls, then keeps
 * the first problem per problemKey; sha256Hex hashes a file's bytes independently.
 */
package app.build

import com.altatix.compiler.BuildUnit
import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object ProblemCollector {

    fun collectProblems(root: Path, unit: BuildUnit, diagnostics: List<Diagnostic>): List<StoredProblem> {
        val seen = HashSet<Any>()
        return diagnostics
            .mapNotNull { toStoredProblem(root, unit, it) }
            .filter { seen.add(problemKey(it)) }
    }

    fun toStoredProblem(root: Path, unit: BuildUnit, diagnostic: Diagnostic): StoredProblem? {
        // A path resolving outside root, or to root itself, drops the diagnostic; a missing path
        // falls back to the unit's manifest.
        val path = diagnostic.path
            ?.let { relativePath(root, root.resolve(unit.dir), it) ?: return null }
            ?: unit.manifest
        return StoredProblem(
            path = path,
            line = diagnostic.line,
            column = diagnostic.column,
            endLine = diagnostic.endLine,
            endColumn = diagnostic.endColumn,
            severity = diagnostic.severity.name.lowercase(),
            message = diagnostic.message.trim(),
            code = diagnostic.code,
        )
    }

    /**
     * Whitespace runs collapse, so "a  b" and "a b" match; severity and end positions don't affect
     * deduplication.
     */
    fun problemKey(problem: StoredProblem): Any = listOf(
        problem.path,
        problem.line,
        problem.column,
        problem.code,
        problem.message.replace(Regex("\\s+"), " "),
    )

    private fun relativePath(root: Path, base: Path, name: String): String? {
        val normalized = try {
            base.resolve(name).normalize()
        } catch (e: Exception) {
            return null
        }
        // Symlinks are resolved before the containment check; if resolution fails, as for a
        // missing file, the normalized path is used.
        val real = runCatching { normalized.toRealPath() }.getOrDefault(normalized)
        return if (real.startsWith(root) && real != root) root.relativize(real).joinToString("/") else null
    }

    // Hex SHA-256 of the file's bytes, or null if it cannot be read.
    fun sha256Hex(path: Path): String? = try {
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
