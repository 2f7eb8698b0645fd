/*
 * Builds the shell command that syncs a Cargo workspace, then turns that command's output into
 * crate nodes for the build panel. The stdout of the command built by createRunConfiguration comes
 * back to buildSyncNodes. parseMetadata reads the JSON package list and makes paths relative to
 * the project root. It then hands the crates to CargoPanelProvider for grouping.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.CargoCrate
import com.altatix.compiler.structure.panel.CargoTarget
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Path

/**
 * Sync provider for Cargo / Rust workspaces.
 *
 * Runs `cargo fetch` followed by `cargo metadata --format-version 1 --no-deps` and turns the
 * listed workspace packages into crate nodes.
 */
class CargoSyncProvider(
  private val panelProvider: CargoPanelProvider = CargoPanelProvider(),
  private val finder: PathFinder = EnvPathLocator(),
) : ProjectSyncSource {

  override val kinds = setOf("cargo")

  override fun createRunConfiguration(
    project: PanelProject,
    files: ProjectFiles,
  ): RunConfigurationRequest {
    // The located cargo path is quoted so a path containing spaces stays one shell argument. When
    // no path is found, the bare name relies on PATH lookup.
    val cargo = shellQuote(finder.find("cargo")?.toString() ?: "cargo")
    // Joining the commands with && means metadata only runs if fetch succeeds. An empty project
    // dir becomes "." so the shell runs in the current directory.
    return RunConfigurationRequest(
      name = "Sync ${project.name}",
      launch = RunLaunch(
        mode = "shell",
        interpreter = "/bin/sh",
        command = "$cargo fetch && $cargo metadata --format-version 1 --no-deps",
      ),
      cwd = project.dir.ifEmpty { "." },
      env = CargoPanelProvider.envVars,
      kind = "cargo",
    )
  }

  // Manifests of all discovered crates, falling back to the root Cargo.toml.
  override fun getSyncInputFiles(
    project: PanelProject,
    files: ProjectFiles,
  ): List<String> =
    panelProvider.discoverCrates(project, files)
      .map { it.manifest }
      .ifEmpty { listOf(ProjectFiles.join(project.dir, "Cargo.toml")) }

  // Rust sources under target dirs (bin, tests, examples, benches) or named build.rs / main.rs /
  // lib.rs, skipping ignored directories.
  override fun getExtraFiles(
    project: PanelProject,
    files: ProjectFiles,
  ): List<String> =
    files
      .listFiles(project.dir)
      .filter { rel ->
        rel.endsWith(".rs") &&
          rel.split('/')
            .none { it in CargoPanelProvider.excludedDirs } &&
          (rel.split('/')
            .any { it in targetDirs } ||
            rel
              .split('/')
              .last() in rootFileNames)
      }
      .map { ProjectFiles.join(project.dir, it) }
      .sorted()

  override fun buildSyncNodes(
    project: PanelProject,
    files: ProjectFiles,
    output: String,
  ): List<BuildPanelNodeResponse> {
    // A null from parseMetadata means the output could not be parsed or had no packages array, and
    // it yields no nodes.
    val crates =
      parseMetadata(
        output,
        files.root(),
      ) ?: return emptyList()

    return panelProvider.buildCratesGroup(project, crates, "sync")
  }

  fun parseMetadata(
    output: String,
    path: java.nio.file.Path,
  ): List<CargoCrate>? {
    // Parsing starts at the first brace so text printed before the JSON is skipped. With no brace,
    // -1 is clamped to 0 and the whole output is tried.
    val start = output.indexOf('{', 0).coerceAtLeast(0)
    val tree = runCatching { Json.mapper.readTree(output.substring(start)) }.getOrNull() ?: return null
    val packages = tree["packages"]?.takeIf { it.isArray } ?: return null
    // Keeping both the given root and its symlink-resolved form lets absolute paths under either
    // one be relativized.
    val real =
      runCatching { path.toRealPath() }
        .getOrDefault(path)

    // For root /w and /w/a/Cargo.toml this gives a/Cargo.toml with forward slashes. It gives null
    // for paths outside both roots.
    fun relative(abs: String): String? {
      val absPath = Path.of(abs)
      val ref =
        listOf(path, real)
          .firstOrNull {
            absPath.startsWith(
              it,
            )
          } ?: return null
      return ref
        .relativize(absPath)
        ?.toString()
        ?.replace('\\', '/')
    }

    // A manifest outside the root keeps its absolute path. A target's kind is the first entry of
    // its kind array, or "lib" when that array is empty.
    return packages.values().map { pkg ->
      val manifest = relative(pkg.path("manifest_path").asString()) ?: pkg.path("manifest_path").asString()
      val name = pkg.path("name").asString()
      CargoCrate(
        name = name,
        dir = ProjectFiles.parentDir(manifest),
        manifest = manifest,
        targets =
          pkg.path("targets").values().map { target ->
            val kind = target.path("kind").firstOrNull()?.asString() ?: "lib"
            CargoTarget(
              kind = kind,
              name = target.path("name").asString(),
              file = relative(target.path("src_path").asString()),
            )
          },
      )
    }
  }

  companion object {
    private val targetDirs = setOf("bin", "tests", "examples", "benches")
    private val rootFileNames = setOf("build.rs", "main.rs", "lib.rs")
    private val safeArgPattern = Regex("[A-Za-z0-9_./:=@+,%-]+")
  }

  /**
   * Embedded single quotes become '\'' so they survive inside the quoting. For example, /opt/my
   * tools/cargo becomes '/opt/my tools/cargo'.
   */
  private fun shellQuote(value: String): String = if (value.matches(safeArgPattern)) {
    value
  } else {
    "'" + value.replace("'", "'\\''") + "'"
  }
}
