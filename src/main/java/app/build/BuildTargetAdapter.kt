package app.build

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan
import java.nio.file.Path

/**
 * [MetricsHook] that leaves the launch unchanged; its value is `locate`, which pairs a
 * target-level [MeasureSource] with the run.
 */
class BuildTargetAdapter : MetricsHook {
    override fun resolve(
        config: LaunchConfig,
        path: Path,
    ): LaunchConfig = config

    override fun locate(path: Path): MeasureSource = BuildTargetLogParser()

    /**
     * [MeasureSource] that turns a build's plain-text output into one [BuildStepResponse] per
     * announced target. The `Build complete! (T sec)` banner yields one "Build" phase.
     */
    private class BuildTargetLogParser : MeasureSource {
        // A linked set drops repeated banners for a target and keeps the order in which targets
        // were first announced.
        private val targets = linkedSetOf<String>()
        private var current: String? = null
        private var failed: String? = null
        private var durationMs: Long? = null

        override fun onLine(line: String) {
            val step = BuildTargetAdapter.stepRegex.matchEntire(line)
            if (step != null) {
                // Drop the `-product` suffix so it names the same target.
                val target = step.groupValues[1].removeSuffix("-product")
                targets.add(target)
                current = target
                // Banner lines stop here, so they are never tested against the failure or
                // completion patterns.
                return
            }
            // The failure banner names no target, so the most recently announced one is blamed.
            if (line == "error: Build failed") {
                // Only one target can be marked failed, and a later failure overwrites it. A
                // failure before any banner marks nothing.
                failed = current
            }
            BuildTargetAdapter.completeRegex.matchEntire(line)?.let {
                // `toLong` truncates rather than rounds, e.g. `0.11` gives 110 and `1.2345` gives
                // 1234.
                durationMs = (it.groupValues[1].toDouble() * 1000).toLong()
            }
        }

        // Target steps carry no duration; the only timing is the single "Build" phase.
        override fun measure(span: BuildSpan): BuildMeasurement =
            BuildMeasurement(
                steps =
                    targets.map { target ->
                        BuildStepResponse(
                            name = target,
                            target = target,
                            kind = "target",
                            outcome = if (target == failed) "failed" else "built",
                        )
                    },
                phases = listOfNotNull(durationMs?.let { BuildPhaseResponse("Build", it) }),
            )
    }

    /**
     * The step banner allows plain spaces or U+2009 around the slash.
     */
    private companion object {
        /** `[1/5] name` - the `[done/total]` step banner; target is group 1. */
        val stepRegex = Regex("""^\[\d+[ \u2009]*/[ \u2009]*\d+] (\S.*)$""")

        /** `Build complete! (0.11 sec)` - total build time. */
        val completeRegex = Regex("""^Build complete! \((\d+(?:\.\d+)?) ?s(?:ec)?\)$""")
    }
}
