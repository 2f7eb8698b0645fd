package app.build

import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan

/**
 * Where a finished build's measurement is read from. [MetricsHook] hands it back once the hook is
 * added; [BuildMetrics] feeds it the build's output lines and reads the measurement at the end.
 */
interface MeasureSource {
    /**
     * Called for each line of the build's output. The default does nothing.
     */
    fun onLine(line: String) {}

    /**
     * Reads the build's measurement over [span].
     */
    fun measure(span: BuildSpan): BuildMeasurement
}
