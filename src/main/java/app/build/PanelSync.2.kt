package app.build

import com.altatix.client.response.StructureResponse
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/*
 * Loads the panel structure: reads projects and run configurations, updates
 * the tree, status and current-project stores, and builds the structure response.
 */
class PanelSync(
  private val projectStore: BuildService,
  private val uiState: BuildLifecycle,
  private val logStore: ProjectResolver,
  private val config: PanelRegistry,
  private val cache: TimingSource,
  private val treeStore: ProjectCache<PanelTree>,
  private val panelStatusStore: ProjectCache<PanelStatus>,
  private val currentProject: AtomicReference<Pair<String, Map<String, PanelProject>>>,
) : StructureService {

  private companion object SyncKeys {
    // Stable name-based UUID derived from the path and the given name.
    fun syncKey(path: Path, name: String): String {
      // The newline separator keeps ("/a", "bc") and ("/ab", "c") from hashing the same bytes.
      val bytes = "$path\n$name".toByteArray(Charsets.UTF_8)
      // nameUUIDFromBytes is MD5-based (version 3), so the same path and name give the same key on
      // every run.
      return "sync:" + UUID.nameUUIDFromBytes(bytes)
    }
  }

  private class StringQuad(
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
  )

  override suspend fun loadStructure(path: Path, roots: List<String>): StructureResponse {
    /**
     * Runs before any project or run configuration is read.
     */
    uiState.begin()
    val structures = structureProjects(path, roots)
    val runConfigs = readRunConfigurations(path)
    val pathKey = path.toString()
    treeStore.retain(pathKey, structures.map { it.id }.toSet())
    panelStatusStore.retain(pathKey, structures.map { it.id }.toSet())
    /**
     * Replaces the whole pair, so projects from a previously loaded path never mix with this one;
     * duplicate ids keep the last project.
     */
    currentProject.set(
      pathKey to
        structures.associate { project ->
          project.id to PanelProject(project.id, project.kind, project.name, project.dir, project.manifest)
        },
    )
    /**
     * Blocking reads run on the IO dispatcher and stop by interrupt if the coroutine is cancelled.
     */
    val (keys, files, records) =
      runInterruptible(Dispatchers.IO) { syncTriple(path, roots, pathKey) }
    val projectsWithStatus =
      structures.map { project ->
        val projectKey = pathKey to project.id
        val projectResource = PanelProject(project.id, project.kind, project.name, project.dir, project.manifest)
        val record = records[project.id]
        val syncKey = runInterruptible(Dispatchers.IO) { syncKeyForRecord(projectResource, files, runConfigs, record) }
        // The cached status is looked up under this project's syncKey; statusFor runs only inside
        // the compute block.
        val status =
          panelStatusStore.getOrCompute(pathKey, project.id, syncKey) {
            runInterruptible(Dispatchers.IO) { config.statusFor(projectResource, files, record) }
          }
        runInterruptible(Dispatchers.IO) { copyWithStatus(project, path, roots, syncKey, record, status, projectKey) }
      }
    return runInterruptible(Dispatchers.IO) { buildStructureResponse(pathKey, projectsWithStatus, keys, path) }
  }

}
