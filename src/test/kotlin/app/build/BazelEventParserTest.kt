/*
 * Parses a recorded build event JSON file with BazelEventParser. It checks every part of the
 * outcome: the command, workspace, exit and code, each target's state, kind, configuration and
 * outputs, the failed action, the test result and its tries, the aborted target, and the build
 * metrics.
 */
package app.build

import com.altatix.compiler.bazel.BazelTargetOutcome
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BazelEventParserTest {
    @Test
    fun `reads a real build event file into targets, failed actions, tests, aborts and metrics`() {
        // `bazel test --keep_going //... --build_event_json_file=...` with one package that fails to compile.
        val outcome = BazelEventParser.parseFile(Path.of("src/test/resources/bazel/build-events.json"))!!
        assertEquals(listOf("test", "/tmp/bzws", "BUILD_FAILURE", 1), listOf(outcome.command, outcome.workspace, outcome.exit, outcome.code))
        val states = outcome.targets.associate { it.label to it.state }
        assertEquals(BazelTargetOutcome.FAILED, states["//bad:broken"])
        assertEquals(BazelTargetOutcome.BUILT, states["//lib:cart"])
        val lib = outcome.targets.single { it.label == "//lib:cart" }
        assertEquals("cc_library" to "k8-fastbuild", lib.kind to lib.configuration)
        // Outputs are compared by their last path segment only.
        assertEquals(listOf("libcart.a", "libcart.so"), lib.outputs.map { it.substringAfterLast('/') })
        // The only failed action belongs to //bad:broken and lists that target among those it
        // blocked.
        val failure = outcome.failures.single()
        assertEquals(
            listOf("//bad:broken", "CppCompile", 1, listOf("//bad:broken"), "linux-sandbox failed: error executing command"),
            listOf(failure.label, failure.mnemonic, failure.exitCode, failure.blocked, failure.message),
        )
        val test = outcome.tests.single()
        // millis is a Long, so 308L is needed. A boxed Int 308 would not equal it in the list
        // comparison.
        assertEquals(listOf("//app:main_test", "PASSED", true, 308L), listOf(test.label, test.status, test.cached, test.millis))
        assertEquals("test.log", test.tries.single().log?.substringAfterLast('/'))
        assertEquals("//external:remote_coverage_tools", outcome.aborts.single().label)
        // buildMetrics has neither actionData nor runnerCount: the figures are read all the same.
        val metrics = outcome.metrics!!
        // The figures are Longs, hence the L suffixes.
        assertEquals(listOf(6L, 2L, 4L, 11L, 706L), listOf(metrics.actionsCreated, metrics.actionsExecuted, metrics.packagesLoaded, metrics.targetsConfigured, metrics.wallMillis))
    }
}
