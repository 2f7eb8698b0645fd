package app.build

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.python.manager.PythonMachine
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.Diagnostic

/**
 * [DiagnosticFixer] for Python files. For every missing-import diagnostic whose range holds a
 * dotted name, an import fix is looked up. Suggestions are deduplicated by label.
 */
class PythonImportFixer : DiagnosticFixer {

    private companion object {
        /** The diagnostic codes of a missing import. */
        private val missingImportCodes = setOf("reportMissingImports", "reportMissingModuleSource")
    }

    override fun fixDiagnostics(root: Path, file: Path, content: String, diagnostics: List<Diagnostic>): List<FixResponse> {
        // A path with no file name gives an empty name and no fixes.
        if (!file.fileName?.toString().orEmpty().let { it.endsWith(".py") || it.endsWith(".pyi") }) return emptyList()

        // Deduplicated so a name reported by several diagnostics is looked up only once.
        val unresolved = diagnostics.filter { it.code?.left in missingImportCodes }.mapNotNull { rangeIdentifier(content, it) }.distinct()
        if (unresolved.isEmpty()) return emptyList()

        val modulePath = ProjectRootFinder.find(root, file)
        val context = ModuleContext(
            root.relativize(modulePath).toString().replace('\\', '/'),
            ProjectFiles(root, emptyList()),
            root,
            PythonMachine.local(),
        )
        val python = PythonResolver.resolve(context)
        val files = try {
            // Entry names of the module directory; an unreadable directory gives an empty list
            // instead of failing the fix.
            Files.list(modulePath).use { stream -> stream.map { it.fileName.toString() }.toList() }
        } catch (e: IOException) {
            emptyList()
        }

        val fixes = unresolved.mapNotNull { ImportFixer.fixImport(context, files, python, it) }
        // Different names can give the same label; the first fix for a label is kept.
        return fixes.distinctBy { it.label }
    }

    /** The dotted name a diagnostic is about, read from its range; null when the range spans
     *  lines or does not hold such a name. */
    private fun rangeIdentifier(content: String, diagnostic: Diagnostic): String? {
        val range = diagnostic.range ?: return null
        if (range.start.line != range.end.line) return null
        val line = content.lineSequence().drop(range.start.line).firstOrNull() ?: return null
        if (range.end.character > line.length || range.start.character >= range.end.character) return null
        // Only letters, digits, `_` and `.` are accepted: `os.path` passes, `import os` does not.
        return line.substring(range.start.character, range.end.character).takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '.' } }
    }
}
