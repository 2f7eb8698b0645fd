/*
 * Lists the build units found in a directory and saves a measure response under a workspace root.
 */
package app.build;

import com.altatix.client.response.BuildMeasureResponse;
import com.altatix.compiler.BuildUnit;

import java.nio.file.Path;
import java.util.List;

public interface BuildUnitCatalog {
    List<BuildUnit> listUnits(final Path directory);
    void saveMeasure(final Path workspaceRoot, final BuildMeasureResponse response);
}
