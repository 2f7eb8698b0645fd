/*
 * Exercises the environment and package services of CompilerModule against a throwaway Python
 * project: reading its checks and language level, storing and clearing an interpreter choice,
 * rewriting requires-python in pyproject.toml, and installing a package through a real run. Each
 * test gets a data folder and a project root from JUnit's TempDir and builds a CompilerModule on
 * the data folder. The first test opens a second module on the same data folder, so a stored
 * choice must outlive the first module. The package test needs python3 on the machine, because it
 * creates a real virtual environment and waits for the install run to end.
 */
package app.build

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentLevelRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.PythonPackageRequest
import com.altatix.client.response.RunResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ProjectEnvironmentTest {
    /**
     * Handed to every environment and package call as the project being asked about; its last
     * argument names pyproject.toml as the manifest, which the first test writes at the root.
     */
    private val project = EnvironmentProjectRequest("app", "python", "", "pyproject.toml")

    /**
     * Rescans the root on each call, so files written between steps, such as the .venv interpreter
     * or the rewritten manifest, are in the list passed on.
     */
    private fun files(root: Path) = ProjectFiles.scan(root).paths

    /**
     * changePackage only starts a run, so this collects the module's run list flow until the run
     * with the same id has an end time and returns that updated copy; withTimeout fails the test
     * after 120 seconds instead of letting it hang.
     */
    private fun CompilerModule.finished(run: RunResponse): RunResponse = runBlocking {
        withTimeout(120_000) { runs.runs.map { all -> all.firstOrNull { it.id == run.id && it.endedAt != null } }.filterNotNull().first() }
    }

    @Test
    fun `a Python project's environment, its stored choice, cleared, and its language level`(@TempDir data: Path, @TempDir root: Path) {
        Files.writeString(root.resolve("pyproject.toml"), "[project]\nname = \"app\"\nrequires-python = \">=3.9\"\n\n[tool.ruff]\nline-length = 100\n")
        CompilerModule(data).use { module ->
            module.openFolder = root
            val read = runBlocking { module.environment.environment(root, files(root), project, false) }
            // With no .venv yet there is exactly one check, the missing Python environment, and
            // its fix is the shell command that would create one and install the project into it
            // editable.
            val check = read.checks.single()
            assertEquals("python-environment", check.key)
            assertEquals("python3 -m venv .venv && .venv/bin/pip install -e .", check.fix!!.command)
            assertEquals("Now >=3.9", read.levels.single().note)

            // Stores an explicit interpreter path for the project; the second module below reads
            // it back from the same data folder.
            runBlocking { module.environment.chooseEnvironment(root, files(root), EnvironmentChoiceRequest(project, "python-interpreter", "/opt/py/bin/python")) }
            val level = runBlocking { module.environment.setLevel(root, files(root), EnvironmentLevelRequest(project, "requires-python", ">=3.11"), module.documents) }
            assertEquals("Now >=3.11", level.levels.single().note)
            // The whole file is compared, so the rewrite must change only the requires-python
            // value and leave the [tool.ruff] table and the blank line as they were.
            assertEquals("[project]\nname = \"app\"\nrequires-python = \">=3.11\"\n\n[tool.ruff]\nline-length = 100\n", Files.readString(root.resolve("pyproject.toml")))
            // A level key that is not a Python setting is refused with ToolException.
            assertThrows<ToolException> { runBlocking { module.environment.setLevel(root, files(root), EnvironmentLevelRequest(project, "java", "17"), module.documents) } }
        }
        CompilerModule(data).use { module ->
            val read = runBlocking { module.environment.environment(root, files(root), project, false) }
            // A fresh module on the same data folder still reports the stored interpreter, so the
            // choice was persisted and not only held in memory.
            assertEquals("/opt/py/bin/python", read.choice!!.used)
            // Cleared, the choice is the project's own .venv again.
            Files.writeString(Files.createDirectories(root.resolve(".venv/bin")).resolve("python"), "")
            // Both an interpreter file and pyvenv.cfg are written so the folder has the shape of a
            // virtual environment.
            Files.writeString(root.resolve(".venv/pyvenv.cfg"), "home = /usr/bin\n")
            // Passing no value clears the stored choice.
            val cleared = runBlocking { module.environment.chooseEnvironment(root, files(root), EnvironmentChoiceRequest(project, "python-interpreter")) }
            assertEquals(root.resolve(".venv/bin/python").toString(), cleared.choice!!.used)
        }
    }

    @Test
    fun `a package is added into the project's virtual environment through a real run`(@TempDir data: Path, @TempDir root: Path) {
        Files.writeString(root.resolve("requirements.txt"), "")
        // Creates a real virtual environment with python3; a non-zero exit fails here, before any
        // module call.
        assertEquals(0, ProcessBuilder("python3", "-m", "venv", root.resolve(".venv").toString()).start().waitFor())
        CompilerModule(data).use { module ->
            val request = PythonPackageRequest(project, "iniconfig", "2.3.0", "add")
            val run = module.finished(runBlocking { module.packages.changePackage(root, files(root), request) })
            assertEquals(0, run.exitCode)
            // site-packages sits under a python-version folder inside .venv/lib, so every child of
            // lib is searched rather than naming one path.
            assertTrue(Files.list(root.resolve(".venv/lib")).use { it.toList() }.any { Files.isDirectory(it.resolve("site-packages/iniconfig")) })
            // An upgrade that names no version is refused with a ToolException carrying exit code
            // 400.
            val bad = assertThrows<ToolException> { runBlocking { module.packages.changePackage(root, files(root), request.copy(action = "upgrade", version = null)) } }
            assertEquals(400, bad.getExitCode())
        }
    }
}
