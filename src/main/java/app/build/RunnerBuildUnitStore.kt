/*
 * Adapts BuildRunner's current compiler status and metrics store to BuildUnitCatalog, with paths
 * keyed by their string form.
 */
package app.build

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.compiler.BuildUnit
import java.nio.file.Path
import kotlinx.coroutines.launch

/** Exposes [BuildRunner]'s compiler status and measures through [BuildUnitCatalog]. */
class RunnerBuildUnitStore(private val runner: BuildRunner) : BuildUnitCatalog {

    /**
     * Reads only the latest status snapshot and takes the first entry whose root equals the path
     * string; no match yields an empty list.
     */
    override fun listUnits(path: Path): List<BuildUnit> =
        (runner.statusFlow.value.firstOrNull { it.root == path.toString() }?.units ?: emptyList()).map {
            BuildUnit(it.tool, it.dir, it.manifest, it.name)
        }

    override fun saveMeasure(path: Path, response: BuildMeasureResponse) {
        runner.metricsStore.saveMeasure(path.toString(), response)
        // The clear is launched on the runner's scope after the save, so it may still be pending
        // when this method returns.
        runner.scope.launch { runner.clearMeasuresFor(path, response.unit) }
    }
}
