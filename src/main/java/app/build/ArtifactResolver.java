package app.build;

import java.nio.file.Path;

public interface ArtifactResolver {
    /**
     * Directories are passed on each call; the interface itself declares no state.
     */
    Artifact resolve(final Artifact product, final Path outputDir);
    ArtifactLocation locate(final Path directory);
}
