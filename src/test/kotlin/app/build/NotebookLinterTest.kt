/*
 * Checks that the notebook linter only lints once a folder is open, maps a finding back to the
 * cell and line that hold it, and fails a file path that climbs out of the folder.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.NotebookLintRequest
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NotebookLinterTest {
    /**
     * Builds one code cell's JSON, with the source written as a single JSON string, so each cell
     * here holds exactly one line.
     */
    private fun cell(source: String) =
        """{"cell_type": "code", "metadata": {}, "outputs": [], "execution_count": null, "source": [${Json.write(source)}]}"""

    @Test
    fun `ruff's finding lands in the notebook cell that holds it`(@TempDir data: Path, @TempDir folder: Path) {
        val notebook = """{"cells": [${cell("x = 1\n")}, ${cell("import os\n")}],
            "metadata": {}, "nbformat": 4, "nbformat_minor": 5}"""
        CompilerModule(data).use { module ->
            val request = NotebookLintRequest(file = "nb/a.ipynb", text = notebook)
            // With no open folder the outcome is "none"; setting openFolder on the next line is
            // what lets the same request lint.
            assertEquals("none", runBlocking { module.notebookLinter.lint(request) }.outcome)
            module.openFolder = folder
            val linted = runBlocking { module.notebookLinter.lint(request) }
            assertEquals("linted", linted.outcome)
            val finding = linted.findings.single()
            // The unused import is in the second cell, so cell reads 1 (counted from zero), while
            // line reads 1 as the first line inside that cell.
            assertEquals(listOf(1, 1, "F401"), listOf(finding.cell, finding.line, finding.rule))
            // The fix removes the import, so its single edit replaces the text with empty content.
            assertEquals("", finding.fix!!.edits.single().content)
            // A path with ".." that leaves the folder gives "failed" rather than a lint.
            val outside = runBlocking { module.notebookLinter.lint(request.copy(file = "../x.ipynb")) }
            assertEquals("failed", outside.outcome)
        }
    }
}
