/*
 * Runs real programs through LocalProcessRunner: passes stdin, environment and working folder,
 * keeps stdout and stderr apart, limits kept output to maxOutput characters while counting the
 * rest as dropped, and raises ProcessException when a program runs past its timeout or cannot be
 * started.
 */
package app.build

import com.altatix.process.ProcessSpec
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ProcessRunnerTest {
    @Test
    fun `runs a program with stdin, env and folder, cuts long output and fails on a timeout or a missing program`(@TempDir dir: Path) = runBlocking {
        // The script prints its working folder, the passed variable, its stdin and a line on
        // stderr, then exits with 3.
        val script = "pwd; echo \$GREETING; cat; echo oops >&2; exit 3"
        val result = LocalProcessRunner(maxOutput = 1000)
            .run(ProcessSpec(listOf("sh", "-c", script), dir, mapOf("GREETING" to "hi")), 10.seconds, stdin = "in")
        assertEquals(3, result.exitCode)
        // pwd prints the resolved folder, so the expected text uses toRealPath; stdin "in" has no
        // newline, so none ends the output.
        assertEquals("${dir.toRealPath()}\nhi\nin", result.output)
        assertEquals("oops\n", result.errors)
        val cut = LocalProcessRunner(maxOutput = 4).run(ProcessSpec(listOf("echo", "123456789"), dir), 10.seconds)
        // echo gives "123456789" plus a newline, ten characters; four are kept and 10 − 4 = 6 are
        // counted as dropped.
        assertEquals("1234" to 6L, cut.output to cut.dropped)
        assertThrows<ProcessException> { LocalProcessRunner().run(ProcessSpec(listOf("sleep", "5"), dir), 200.milliseconds) }
        assertThrows<ProcessException> { LocalProcessRunner().run(ProcessSpec(listOf("no-such-program-here"), dir), 1.seconds) }
        // Ends the runBlocking block with Unit so the test method returns nothing instead of the
        // last assertThrows result.
        Unit
    }
}
