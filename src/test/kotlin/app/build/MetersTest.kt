/*
 * Drives each tool meter (MavenMeter, CargoMeter, GradleMeter) through BuildMetrics on canned
 * input and checks the steps and phases it measures. run() keeps a fixed order: instrument the
 * launch, let the test inspect the instrumented config or write files through before, stream the
 * output through a LogBuffer into the metrics output sink, then call measure. Each test checks
 * both how the launch was rewritten and the measured steps, outcomes, durations and reasons.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.compiler.metrics.CargoMeter
import com.altatix.compiler.metrics.GradleMeter
import com.altatix.compiler.metrics.MavenMeter
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A tool's metrics hook as [BuildMetrics] runs it: the launch instrumented, the output fed, the measure made. */
class MetersTest {
    /**
     * A ten-second window in epoch milliseconds; the Gradle test builds its task timestamps as
     * offsets from startedAt.
     */
    private val span = BuildSpan(1_700_000_000_000, 1_700_000_010_000)

    /**
     * Metrics files go under dir/run. The function returns the instrumented config together with
     * the measure.
     */
    private fun run(tool: String, hook: MetricsHook, dir: Path, launch: RunLaunch, output: String, before: (LaunchConfig) -> Unit = {}) =
        BuildMetrics(BuildUnit(tool, "", "m", "app"), hook, dir.resolve("run")).let { metrics ->
            val instrumented = metrics.instrument(LaunchConfig(launch, ::GccDiagnosticParser))
            // Runs after instrumenting and before any output, so files the tool would write during
            // the build, such as Gradle's tasks.jsonl, already exist when measure reads them.
            before(instrumented)
            // flush is called before measure, so text still held in the buffer has reached the
            // sink by the time the measure is made.
            LogBuffer(DiagnosticReaders.createReader(instrumented.provider(), metrics.outputSink())).let { it.append(output); it.flush() }
            instrumented to metrics.measure("run-1", span, "passed")
        }

    @Test
    fun `Maven - one step per module from the reactor log, with the compiler's state`(@TempDir dir: Path) {
        // trimMargin cuts each line at its `|`, which keeps the leading spaces of Maven's log
        // intact.
        val log = """
            |[INFO] ------------------------< com.example:core >------------------------
            |[INFO] Building Core Library 1.0-SNAPSHOT                            [1/2]
            |[INFO] --- compiler:3.13.0:compile (default-compile) @ core ---
            |[INFO] Recompiling the module because of changed source code.
            |[INFO] Compiling 3 source files with javac [debug target 17] to target/classes
            |[INFO] -------------------------< com.example:web >------------------------
            |[INFO] Building web 1.0-SNAPSHOT                                     [2/2]
            |[INFO] --- maven-compiler-plugin:3.8.1:compile (default-compile) @ web ---
            |[INFO] Nothing to compile - all classes are up to date.
            |[INFO] Reactor Summary for parent 1.0-SNAPSHOT:
            |[INFO] Core Library ....................................... SUCCESS [  1.234 s]
            |[INFO] web ................................................ SUCCESS [  0.500 s]
            |[INFO] BUILD SUCCESS
            |[INFO] Total time:  2.100 s
            |""".trimMargin()
        val (_, measure) = run("maven", MavenMeter(), dir, RunLaunch(executable = "mvn", args = listOf("-B", "test-compile")), log)
        // Durations come from the reactor summary, where "Core Library … 1.234 s" gives 1234 ms.
        // That row is matched to the step named core through its "Building Core Library" banner.
        // The reasons come from the "Recompiling …" and "Nothing to compile" lines.
        assertEquals(
            listOf(listOf("core", "built", 1234L, "changed source code"), listOf("web", "up-to-date", 500L, "Nothing to compile")),
            measure.steps.map { listOf(it.name, it.outcome, it.durationMs, it.reason) },
        )
        // One of the two steps was up to date, so the cache hit ratio is 0.5.
        assertEquals(listOf("maven:.", "maven", "passed", 0.5), listOf(measure.unit, measure.kind, measure.status, measure.cacheHitRatio))
    }

    @Test
    fun `Cargo - timings added to the check, crates read from -v lines and the report, which is then removed`(@TempDir dir: Path) {
        // A cargo timing report in the form the meter reads; its path is announced by the last
        // output line.
        val report = dir.resolve("cargo-timing-20240101T000000Z.html")
        // UNIT_DATA is given in seconds and measured in ms: serde starts at 0.10 → 100 and lasts
        // 1.50 → 1500; app starts at 1.70 → 1700 and lasts 0.55 → 550.
        Files.writeString(report, "<script>\nconst UNIT_DATA = [\n  {\"i\":0,\"name\":\"serde\",\"version\":\"1.0.200\",\"start\":0.10,\"duration\":1.50},\n  {\"i\":1,\"name\":\"app\",\"version\":\"0.1.0\",\"start\":1.70,\"duration\":0.55}\n];\n</script>")
        // "Fresh" marks libc as up to date, "Dirty" supplies app's reason, and "could not compile
        // `app`" makes app fail.
        val output = """
            |       Fresh libc v0.2.155
            |   Compiling serde v1.0.200
            |       Dirty app v0.1.0 (/home/me/app): the file `src/main.rs` has changed (1700000000.1s, 2s after last build at 1699999998.1s)
            |    Checking app v0.1.0 (/home/me/app)
            |error: could not compile `app` (bin "app") due to 1 previous error
            |      Timing report saved to $report
            |""".trimMargin()
        val launch = RunLaunch(executable = "/usr/bin/cargo", args = listOf("check", "--workspace", "--", "-x"))
        val (instrumented, measure) = run("cargo", CargoMeter(), dir, launch, output)
        // --timings and -v go in right after the subcommand, ahead of "--", so cargo still reads
        // them as its own flags rather than passing them on after the separator.
        assertEquals(listOf("check", "--timings", "-v", "--workspace", "--", "-x"), instrumented.launch.args)
        // libc is absent from the report, so its duration and start stay null.
        assertEquals(
            listOf(
                listOf("serde v1.0.200", "built", 1500L, 100L),
                listOf("app v0.1.0", "failed", 550L, 1700L),
                listOf("libc v0.2.155", "up-to-date", null, null),
            ),
            measure.steps.map { listOf(it.name, it.outcome, it.durationMs, it.startOffsetMs) },
        )
        // The reason is the text after the crate path in the Dirty line.
        assertTrue(measure.steps.single { it.target == "app" }.reason!!.startsWith("the file `src/main.rs` has changed"))
        // The meter deletes the report once it has read it.
        assertFalse(Files.exists(report))
    }

    @Test
    fun `Gradle - the init script joins the launch and tasks jsonl becomes steps and phases`(@TempDir dir: Path) {
        val root = dir.resolve("proj")
        val launch = RunLaunch(executable = "/p/gradlew", args = listOf("classes"))
        val t = span.startedAt
        // GradleMeter gets the project root so that paths inside task reasons can be made
        // relative: "$root/app/src/A.kt" becomes "app/src/A.kt" below.
        val (instrumented, measure) = run("gradle", GradleMeter(root), dir, launch, "BUILD SUCCESSFUL\n") { config ->
            val script = config.launch.args.last()
            // Instrumenting appends "--init-script" and the script's path as the last two
            // arguments.
            assertEquals(listOf("classes", "--init-script"), config.launch.args.dropLast(1))
            // The generated script names run/tasks.jsonl, so the test writes there what the script
            // would log.
            assertTrue(Files.readString(Path.of(script)).contains(dir.resolve("run/tasks.jsonl").toString()))
            Files.writeString(
                dir.resolve("run/tasks.jsonl"),
                """
                {"event":"configure","at":${t + 500}}
                {"event":"task","path":":app:compileKotlin","start":${t + 2000},"end":${t + 5000},"outcome":"built","reasons":["Input property 'sources' file $root/app/src/A.kt has changed."]}
                {"event":"task","path":":app:processResources","start":${t + 2100},"end":${t + 2200},"outcome":"up-to-date"}
                {"event":"task","path":":lib:jar","start":${t + 5000},"end":${t + 6000},"outcome":"cached"}
                {"event":"task","path":":lib:noop","start":${t + 5000},"end":${t + 5001},"outcome":"built","reasons":[]}
                """.trimIndent(),
            )
        }
        assertTrue(instrumented.launch.args.contains("--init-script"))
        // Duration is end minus start, e.g. compileKotlin 5000 − 2000 = 3000. The target is the
        // project part of the task path. :lib:noop, built in 1 ms with no reasons, is not among
        // the steps.
        assertEquals(
            listOf(
                listOf(":app:compileKotlin", ":app", "built", 3000L, "Input property 'sources' file app/src/A.kt has changed."),
                listOf(":lib:jar", ":lib", "cached", 1000L, null),
                listOf(":app:processResources", ":app", "up-to-date", 100L, null),
            ),
            measure.steps.map { listOf(it.name, it.target, it.outcome, it.durationMs, it.reason) },
        )
        // Startup is the configure event minus the span start (500). Configuration runs from there
        // to the first task start at t+2000 (1500). Execution runs to the last task end at t+6000
        // (4000).
        assertEquals(listOf("Startup" to 500L, "Configuration" to 1500L, "Execution" to 4000L), measure.phases.map { it.name to it.durationMs })
    }
}
