/*
 * Adapts a launch config to an output directory and finds a measure source in a directory.
 */
package app.build;

import java.nio.file.Path;

public interface MetricsHook {
    LaunchConfig resolve(final LaunchConfig product, final Path outputDir);
    MeasureSource locate(final Path directory);
}
