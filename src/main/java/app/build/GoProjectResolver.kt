/*
 * Turns a Go project into build panel sync data. It builds a shell run configuration that
 * downloads modules and runs `go list -e -json ./...`, and it names go.mod and go.work as sync
 * inputs and the project's .go files as extra files. buildSyncNodes passes the command's output to
 * parsePackages, which maps each JSON object to a GoPackage. GoPanelProvider then turns those
 * packages into run and test nodes. Packages are ordered by directory depth, with ties broken by
 * directory text.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.panel.GoPackage
import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Path
import tools.jackson.databind.JsonNode

class GoProjectResolver(
  private val nodeBuilder: GoPanelProvider = GoPanelProvider(),
  private val toolLocator: PathFinder = EnvPathLocator(),
) : ProjectSyncSource {
  companion object {
    /**
     * Values made only of these characters go into the command unquoted; anything else, such as a
     * path with spaces, is single-quoted.
     */
    private val SAFE_ARG_PATTERN = Regex("[A-Za-z0-9_./:=@+,%-]+")
  }

  override val kinds: Set<String> = setOf("go")

  override fun createRunConfiguration(project: PanelProject, files: ProjectFiles): RunConfigurationRequest {
    // When the locator finds nothing, plain "go" is used so the shell resolves it on PATH.
    val go = toolLocator.find("go")?.toString() ?: "go"
    val quotedGo = shellQuote(go)
    return RunConfigurationRequest(
      name = "Sync ${project.name}",
      launch = RunLaunch(
        mode = "shell",
        interpreter = "/bin/sh",
        command = "$quotedGo mod download && $quotedGo list -e -json ./...",
      ),
      cwd = project.dir.ifEmpty { "." },
      kind = "go",
    )
  }

  override fun getSyncInputFiles(project: PanelProject, files: ProjectFiles): List<String> {
    // Only names that exist are kept, so the result holds zero, one or both files.
    return listOf("go.mod", "go.work")
      .map { ProjectFiles.join(project.dir, it) }
      .filter(files::exists)
  }

  override fun getExtraFiles(project: PanelProject, files: ProjectFiles): List<String> {
    return files
      .listFiles(project.dir)
      .filter { it.endsWith(".go") }
      .map { ProjectFiles.join(project.dir, it) }
      .sorted()
  }

  override fun buildSyncNodes(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse> {
    val workDir = files.root().resolve(project.dir).normalize()
    // Output that has no JSON or cannot be parsed yields no nodes at all.
    val packages = parsePackages(output, workDir, project.dir) ?: return emptyList()
    return nodeBuilder.buildRunAndTestNodes(project, packages, "sync")
  }

  /** Breaks ties of the primary ordering by comparing package directories. */
  internal class FallbackComparator(private val primary: Comparator<GoPackage>) : Comparator<GoPackage> {
    override fun compare(a: GoPackage, b: GoPackage): Int {
      val byKey = primary.compare(a, b)
      if (byKey != 0) return byKey
      // At equal depth the dir strings decide, so "a/z" comes before "b/c".
      return compareValues(a.dir, b.dir)
    }
  }

  /** Orders packages by directory depth, shallowest first. */
  internal class DirDepthComparator : Comparator<GoPackage> {
    override fun compare(a: GoPackage, b: GoPackage): Int =
      compareValues(a.dir.count { it == '/' }, b.dir.count { it == '/' })
  }

  /** Parses the JSON stream printed by `go list -json`, skipping any text before the first object. */
  fun parsePackages(output: String, workDir: Path, baseDir: String): List<GoPackage>? {
    // Text printed before the first object, such as download messages, is skipped.
    val jsonStart = output.indexOf('{')
    if (jsonStart < 0) return null

    val packageNodes = try {
      // readValues reads a stream of concatenated objects, one per package.
      Json.mapper.readerFor(JsonNode::class.java).readValues<JsonNode>(output.substring(jsonStart)).readAll()
    } catch (error: Throwable) {
      null
    } ?: return null
    // Returns null rather than an empty list when no objects were read.
    if (packageNodes.isEmpty()) return null

    // The real path resolves symlinks; if that fails, for example for a missing folder, the path
    // is used as given.
    val resolvedWorkDir = runCatching { workDir.toRealPath() }.getOrDefault(workDir)
    return packageNodes.toList().mapNotNull { node ->
      val dirText = node.path("Dir").asString().takeIf { it.isNotBlank() } ?: return@mapNotNull null
      val dir = Path.of(dirText)
      val moduleDirText = node.path("Module").path("Dir").asString().takeIf { it.isNotBlank() }
      val moduleDir = moduleDirText?.let { Path.of(it) }
      // Packages outside the module dir and both forms of workDir are dropped. Paths are taken
      // from the project folder first, so a go.work module's folder stays in them.
      val moduleRoot = listOfNotNull(resolvedWorkDir, workDir, moduleDir).firstOrNull { dir.startsWith(it) }
        ?: return@mapNotNull null
      // With workDir /w and Dir /w/cmd/tool this gives "cmd/tool"; a Dir equal to workDir gives
      // "".
      val relativeDir = moduleRoot.relativize(dir).toString().replace('\\', '/')
      // GoFiles come first, so a package with only test files gets its first test file.
      val firstGoFile = (readStringArray(node, "GoFiles") + readStringArray(node, "TestGoFiles")).firstOrNull()
      GoPackage(
        dir = relativeDir,
        importPath = node.path("ImportPath").asString().takeIf { it.isNotBlank() },
        main = node.path("Name").asString() == "main",
        tests = (readStringArray(node, "TestGoFiles") + readStringArray(node, "XTestGoFiles")).isNotEmpty(),
        file = firstGoFile?.let {
          // A package at the root gets its file joined directly onto baseDir.
          val folderPath = if (relativeDir.isEmpty()) baseDir else ProjectFiles.join(baseDir, relativeDir)
          ProjectFiles.join(folderPath, it)
        },
      )
    }.sortedWith(FallbackComparator(DirDepthComparator()))
  }

  private fun readStringArray(node: JsonNode, key: String): List<String> {
    val values = node.path(key)
    if (!values.isArray) return emptyList()
    return values.toList().map { it.asString() }
  }

  private fun shellQuote(value: String): String {
    if (SAFE_ARG_PATTERN.matches(value)) return value
    // Each ' becomes '\'' so the quote closes, an escaped quote follows and quoting reopens: a'b
    // becomes 'a'\''b'.
    return "'${value.replace("'", "'\\''")}'"
  }
}
