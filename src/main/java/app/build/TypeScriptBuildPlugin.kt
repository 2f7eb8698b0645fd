package app.build

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.metrics.BuildMeasurement
import com.altatix.compiler.metrics.BuildSpan
import java.nio.file.Path
import kotlin.math.roundToLong

/** Build plugin for TypeScript builds. It acts at both ends:
 *
 *    - [resolve] — appends `--extendedDiagnostics` (and `--verbose` for `-b`/`--build`) to a
 *      `tsc` exec, so the build prints its own timings.
 *    - [locate]  — returns a [BuildOutputParser] that turns the build's output into a
 *      [BuildMeasurement] (per-project steps and compilation phases). */
class TypeScriptBuildPlugin(private val projectDir: String) : MetricsHook {

  override fun resolve(config: LaunchConfig, projectRoot: Path): LaunchConfig {
    val spec = config.launch
    // Only exec launches that resolve to the typescript tool are changed.
    if (spec.mode != "exec" || RunCommandResolver.resolveTool(spec) != "typescript") return config
    // Invocations carrying any of these flags are left as they are.
    if (spec.args.any { it in BUILD_FLAGS }) return config
    val traceFlags = buildList {
      add("--extendedDiagnostics")
      if (spec.args.any { it == "-b" || it == "--build" }) add("--verbose")
    }
    val traced =
      spec.copy(args = spec.args + traceFlags.filterNot { it in spec.args })
    // Only the launch spec changes. Provider, env, label and success codes carry over unchanged.
    return LaunchConfig(traced, config.provider, config.env, config.label, config.successCodes)
  }

  override fun locate(projectRoot: Path): MeasureSource = BuildOutputParser(projectDir)

  /** Parses the timing-bearing lines of `tsc --extendedDiagnostics --verbose` output into a
   *  [BuildMeasurement]. Line shapes:
   *
   *  ```
   *  [12:00:34] Project 'packages/web/tsconfig.json' is out of date because output 'foo' is older…
   *  [12:00:35] Building project 'packages/server/tsconfig.json'...
   *  Files:          12
   *  Lines:          3400
   *  Parse time:     0.12s
   *  Emit time:      0.30s
   *  Total time:     2.50s
   *  error TS2307: Cannot find module '…'. […]
   *  ```
   *
   *  `[project]` builds track which project is compiling so errors and per-project timings land on
   *  the right [BuildStepResponse]. A `Building project '…'` line opens a project and a
   *  `Total time` line closes it. `Aggregate …` rows are kept apart as the build-wide phases. */
  class BuildOutputParser(private val projectDir: String) : MeasureSource {
    /** One `[project]` step as the parser builds it up. */
    private class ProjectStatus(
      val projectPath: String,
      var outcome: String,
      var reason: String? = null,
      var summary: String? = null,
      var durationMs: Long? = null,
    )

    private val projects = linkedMapOf<String, ProjectStatus>()
    private var sawProjectList = false
    /** The compile currently streaming phase lines, for the matching `Total time`. */
    private var currentProject: ProjectStatus? = null
    private var errors = false
    /** Count rows (`Files`, `Lines`) accumulated until the `Total time` line that closes them. */
    private val counts = linkedMapOf<String, Long>()
    /** Per-phase seconds (`Parse`, `Bind`, … `Emit`, `Total`) of the compile in progress. */
    private val times = linkedMapOf<String, Double>()
    /** Per-phase seconds from the `Aggregate … time:` rows. */
    private val aggregateTimes = linkedMapOf<String, Double>()
    /** Per-phase seconds summed over all closed project compiles. */
    private val projectPhaseTimes = linkedMapOf<String, Double>()
    /** The single project a plain `tsc` build covers (no project list), when there is one. */
    private var tsconfigStatus: ProjectStatus? = null
    /** The single compile's phase seconds, kept off the per-project steps. */
    private var phaseTimes: Map<String, Double> = emptyMap()

    override fun onLine(line: String) {
      // The project list header alone switches off the single-project fallback.
      if (line.contains("Projects in this build:")) sawProjectList = true

      PROJECT_STATUS_REGEX.find(line)?.let { match ->
        sawProjectList = true
        val (projectPath, status, reason) = match.destructured
        // An "up to date" status only sets the outcome. An "out of date" status keeps "built" and
        // records the reason, or null when the line gives none.
        val entry = projects.getOrPut(projectPath) { ProjectStatus(projectPath, outcome = "built") }
        when (status) {
          "up to date" -> entry.outcome = "up-to-date"
          else -> entry.reason = reason.ifEmpty { null }
        }
        // Each line feeds at most one rule, so status lines never reach the timing parser.
        return
      }
      BUILDING_REGEX.find(line)?.let { match ->
        sawProjectList = true
        val entry = projects.getOrPut(match.groupValues[1]) { ProjectStatus(match.groupValues[1], outcome = "built") }
        // This overrides an earlier "up-to-date" or "skipped" status, since a project that is
        // actually compiled counts as built.
        entry.outcome = "built"
        currentProject = entry
        return
      }
      SKIP_REGEX.find(line)?.let { match ->
        sawProjectList = true
        val entry =
          projects.getOrPut(match.groupValues[1]) {
            ProjectStatus(match.groupValues[1], outcome = "skipped")
          }
        entry.outcome = "skipped"
        entry.reason = match.groupValues[2].ifEmpty { null }
        return
      }
      if (ERROR_REGEX.containsMatchIn(line)) {
        // Only the compile in progress is marked failed. An error seen outside a `Building
        // project` block sets just the build-wide flag.
        currentProject?.let { it.outcome = "failed" }
        errors = true
        return
      }
      // Phase and count lines: a label, `:`, spaces, a number, an optional `s` or `K` unit.
      TIMING_REGEX.matchEntire(line)?.let { match ->
        val (prefix, label, value, unit) = match.destructured
        // A value such as `1.2.3` matches the pattern but does not parse, so the line is ignored.
        val seconds = value.toDoubleOrNull() ?: return
        if (prefix.isNotEmpty()) {
          // `Aggregate … time:` rows, except the aggregate total.
          if (unit != "s" || !label.endsWith(" time") || label == "Total time") return
          aggregateTimes[label.removeSuffix(" time")] = seconds
          return
        }
        // `Parse time`, `Bind time` … `Total time` (seconds), unlike unit-less `Files`/`Lines` counts.
        if (unit == "s" && label.endsWith(" time")) {
          times[label.removeSuffix(" time")] = seconds
          // `Total` must be stored before closing, because `finishBuild` reads it. For example,
          // 2.50s becomes 2500 ms.
          if (label == "Total time") finishBuild()
          return
        }
        // Only unit-less rows are counts, so `Files: 12` stores 12 and a `K` row is dropped. A
        // fractional count is truncated by `toLong`.
        if (unit.isEmpty()) counts[label] = seconds.toLong()
      }
    }

    /** Files, lines and phase timings of the compile just closed, to the open project step or (for
     *  a plain build) the single-project fallback. */
    private fun finishBuild() {
      val totalMs = times["Total"]?.let { (it * 1000.0).roundToLong() }
      val summaryParts = listOfNotNull(counts["Files"]?.let { "$it files" }, counts["Lines"]?.let { "$it lines" })
      val summary = summaryParts.joinToString(", ").ifEmpty { null }
      // `Total` is left out so that summed phases do not count the whole compile twice.
      val phases = times.filterKeys { it != "Total" }
      val open = currentProject
      when {
        open != null -> {
          open.durationMs = totalMs
          open.summary = summary
          phases.forEach { (phase, seconds) -> projectPhaseTimes.merge(phase, seconds, Double::plus) }
          currentProject = null
        }
        // If a project list was seen but no project is open, this compile's numbers are dropped. A
        // second plain compile replaces the first.
        !sawProjectList ->
          tsconfigStatus =
            ProjectStatus(
              ProjectFiles.join(projectDir, "tsconfig.json"),
              "built",
              summary = summary,
              durationMs = totalMs,
            )
          .also { phaseTimes = phases }
      }
      // These are cleared so the next compile does not inherit this one's counts or phases.
      counts.clear()
      times.clear()
    }

    override fun measure(span: BuildSpan): BuildMeasurement {
      // A plain `tsc` build has no project list; it is one project, the tsconfig in play.
      if (!sawProjectList) {
        // A plain build that never reached `Total time` yields no measurement.
        val status = tsconfigStatus ?: return BuildMeasurement.NONE
        return BuildMeasurement(
          steps = listOf(status.toBuildStep(ProjectFiles.parentDir(status.projectPath)).copy(outcome = if (errors) "failed" else "built")),
          phases = phaseTimes.toPhaseResponses(),
        )
      }
      val steps =
        projects.values.map { status ->
          // Project paths from tsc are resolved against the project directory.
          val resolvedPath = ProjectFiles.join(projectDir, status.projectPath.removePrefix("./"))
          val resolvedDir = ProjectFiles.parentDir(resolvedPath)
          // The step is built on a copy, so the parser's entries stay unresolved and `measure` can
          // be called again with the same result.
          val resolved =
            ProjectStatus(
              resolvedPath,
              status.outcome,
              status.reason,
              status.summary,
              status.durationMs,
            )
          resolved.toBuildStep(resolvedDir)
        }
      // Aggregate rows win; otherwise the per-project phases summed.
      val phases = if (aggregateTimes.isEmpty()) projectPhaseTimes else aggregateTimes
      return BuildMeasurement(steps, phases.toPhaseResponses())
    }

    private fun ProjectStatus.toBuildStep(enclosingProjectDir: String): BuildStepResponse {
      // Label is the project's directory, or a dot when that is empty.
      val label = enclosingProjectDir.ifEmpty { "." }
      // Up-to-date steps keep their reason but drop any summary and duration.
      val summaryParts = listOfNotNull(reason, summary.takeIf { outcome != "up-to-date" })
      return BuildStepResponse(
        name = projectPath,
        target = label,
        kind = "project",
        outcome = outcome,
        durationMs = durationMs.takeIf { outcome != "up-to-date" },
        reason = summaryParts.joinToString("; ").ifEmpty { null },
      )
    }

    /** Seconds to the `phase` span wire shape (`durationMs`, rounded). */
    private fun Map<String, Double>.toPhaseResponses(): List<BuildPhaseResponse> =
      map { (phase, seconds) -> BuildPhaseResponse(name = phase, durationMs = (seconds * 1000.0).roundToLong()) }
  }

  private companion object {
    /** Flags for which the launch is left unchanged. */
    val BUILD_FLAGS =
      setOf(
        "--watch",
        "-w",
        "--version",
        "--init",
        "--showConfig",
        "--help",
        "-h",
        "--all",
        "--listFilesOnly",
      )

    // Project-status lines tsc prints in -b mode.
    val PROJECT_STATUS_REGEX = Regex("""Project '([^']+)' is (out of date|up to date)(?: because (.*))?""")
    val BUILDING_REGEX = Regex("""Building project '([^']+)'""")
    val SKIP_REGEX = Regex("""Skipping build of project '([^']+)'(?: because (.*))?""")
    // tsc diagnostics: `path(line,col): error TS2307: …` or a line starting with `error TS…:`.
    val ERROR_REGEX = Regex("""(?:^|: )error TS\d+:""")
    // An optional `Aggregate ` prefix, a label, `:`, spaces, a number, an optional `s` or `K` unit.
    val TIMING_REGEX = Regex("""^(Aggregate )?([A-Za-z][A-Za-z /.()-]*?):\s+([\d.]+)(s|K)?$""")
  }
}
