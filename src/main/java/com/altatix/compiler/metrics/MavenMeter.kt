/*
 * Turns a Maven console log, fed one line at a time, into one build step per module.
 * MavenLogParser receives each line through onLine, strips the log-level prefix and updates shared
 * state: reactor summary rows, the current module from header, Building and plugin lines, compiler
 * outcomes per module, total time and final status. measure reads that state afterwards,
 * preferring summary rows and otherwise synthesizing one step. DurationParser converts the
 * duration text both paths use, and resolve returns the config unchanged.
 */
package com.altatix.compiler.metrics

import com.altatix.client.response.BuildStepResponse
import app.build.MetricsHook
import app.build.LaunchConfig
import app.build.MeasureSource
import java.nio.file.Path

/**
 * Maven [MetricsHook]: measures each module from the reactor summary and the compiler plugin
 * lines of the `mvn` console log.
 */
class MavenMeter : MetricsHook {
  /**
   * One reactor summary row; ms is null when the row has no duration or it doesn't parse.
   */
  private data class Summary(val name: String, val status: String, val ms: Long?)

  /** Mutable per-module record of what the compiler plugin reported. */
  private class ModuleState(
    var compiled: Boolean = false,
    var upToDate: Boolean = false,
    var reason: String? = null,
  )

  companion object DurationParser {
    private val logLevelPrefix = Regex("""^\[(?:INFO|WARNING|ERROR|DEBUG)] ?""")
    /**
     * Groups are the module name before optional dot padding, the status, and an optional
     * bracketed duration.
     */
    private val resultLine = Regex("""^(.+?)(?: \.*)? (SUCCESS|FAILURE|SKIPPED)(?: \[ *(.+?)])?${'$'}""")
    /**
     * The second group, the artifact after the colon, becomes the header for the next Building
     * line.
     */
    private val reactorLine = Regex("""^-+< ([^:\s>]+):([^:\s>]+) >-+$""")
    private val buildingLine = Regex("""^Building (.+?) (\S+?)(?:\s+\[\d+/\d+])?$""")
    /**
     * Group 1 is the plugin prefix and group 2 the module name after "@".
     */
    private val mojoLine = Regex("""^--- ([\w.-]+):[^ ]+ (?:\([^)]*\) )?@ (\S+) ---$""")
    private val totalTimeLine = Regex("""^Total time: +(.+)$""")

    /** Converts Maven's human durations ("45.2 s", "1:23 min", "2:15 h") to milliseconds. */
    fun parseDuration(text: String): Long? {
      // Empty tokens from repeated spaces are dropped; for example "1:23 min" gives ["1:23",
      // "min"] and (1*60+23)*1000 = 83000 ms.
      val p =
        text.trim().split(' ').filter { it.isNotEmpty() }
      if (p.size == 2 && p[1] == "s") return p[0].toDoubleOrNull()?.times(1000)?.toLong()
      if (p.size == 2 && p[1] == "min") return parseColonPair(p[0])?.let { (m, s) -> (m * 60 + s) * 1000 }
      if (p.size == 2 && p[1] == "h") return parseColonPair(p[0])?.let { (h, m) -> (h * 60 + m) * 60000 }
      // For example "1 d 02:30 h" gives ((1*24+2)*60+30)*60000 = 5,400,000 ms.
      if (p.size == 4 && p[1] == "d" && p[3] == "h") {
        val d = p[0].toLongOrNull() ?: return null
        return parseColonPair(p[2])?.let { (h, m) -> ((d * 24 + h) * 60 + m) * 60000 }
      }
      return null
    }

    /**
     * Returns null unless there are exactly two integer halves, so "1:23" gives (1, 23) but
     * "1:2:3" gives null.
     */
    private fun parseColonPair(text: String): Pair<Long, Long>? {
      val parts = text.split(':')
      if (parts.size != 2) return null
      val a = parts[0].toLongOrNull() ?: return null
      val b = parts[1].toLongOrNull() ?: return null
      return a to b
    }
  }

  private class MavenLogParser : MeasureSource {
    // displayNames maps the name and the "name version" of a Building line to the module
    // name, so module identity resolves from whatever form a line uses. moduleStates
    // accumulates per-module compiler observations.
    private val displayNames = HashMap<String, String>()
    private val moduleStates = HashMap<String, ModuleState>()
    private val summaries = ArrayList<Summary>()
    private var header: String? = null
    private var currentModule: String? = null
    private var inCompilerModule = false
    private var inReactorSummary = false
    private var totalMs: Long? = null
    private var buildStatus: String? = null

    override fun onLine(line: String) {
      // Lines with no recognized level prefix are ignored entirely.
      val stripped = logLevelPrefix.find(line) ?: return
      val tail = line.substring(stripped.range.last + 1)
      if (tail.startsWith("Reactor Summary")) { inReactorSummary = true; return }
      // No return here, so the BUILD status check at the end still sees this line.
      if (tail.startsWith("BUILD ")) inReactorSummary = false
      if (inReactorSummary) {
        val res = resultLine.matchEntire(tail)
        if (res != null) {
          val name = res.groupValues[1]; val st = res.groupValues[2]; val dur = res.groupValues[3]
          summaries.add(Summary(name, st, DurationParser.parseDuration(dur)))
          return
        }
      }
      val reac = reactorLine.matchEntire(tail)
      if (reac != null) {
        header = reac.groupValues[2]
        inCompilerModule = false
        return
      }
      val build = buildingLine.matchEntire(tail)
      if (build != null) {
        val artifactId = build.groupValues[1]; val version = build.groupValues[2]
        // Without a preceding reactor header, the Building line's own name is the module.
        val module = header ?: artifactId
        displayNames[artifactId] = module; displayNames[artifactId + " " + version] = module
        currentModule = module
        return
      }
      val mojo = mojoLine.matchEntire(tail)
      if (mojo != null) {
        val plugin = mojo.groupValues[1]; val module = mojo.groupValues[2]
        // Later output lines count toward a module only while the latest plugin line names the
        // compiler; a reactor header also clears this.
        inCompilerModule = plugin == "compiler" || plugin == "maven-compiler-plugin"
        currentModule = module
        return
      }
      if (inCompilerModule) {
        // State is created on the first compiler output line; with no current module nothing is
        // recorded.
        val st = currentModule?.let { moduleStates.getOrPut(it) { ModuleState() } }
        when {
          tail.startsWith("Nothing to compile") || tail.startsWith("No sources to compile") ->
            st?.upToDate = true
          tail.startsWith("Compiling ") -> st?.compiled = true
          tail.startsWith("Recompiling the module because of ") && st != null ->
            st.reason = tail.removePrefix("Recompiling the module because of ").removeSuffix(".")
        }
      }
      // Runs for every line that didn't return earlier, including compiler output lines.
      totalTimeLine.matchEntire(tail)?.let { totalMs = DurationParser.parseDuration(it.groupValues[1]) }
      if (tail == "BUILD SUCCESS" || tail == "BUILD FAILURE") buildStatus = tail
    }

    override fun measure(span: BuildSpan): BuildMeasurement {
      // The reactor Summary is authoritative; a single-module build has no Summary, so
      // synthesize one step from its last module + terminal BUILD status + Total time.
      val toEmit = if (summaries.isNotEmpty()) {
        summaries
      } else {
        // Without a seen module or a terminal BUILD status there is nothing to report.
        val keyed = currentModule ?: return BuildMeasurement.NONE
        val status =
          when (buildStatus) {
            "BUILD SUCCESS" -> "SUCCESS"; "BUILD FAILURE" -> "FAILURE"; else -> return BuildMeasurement.NONE
          }
        // Picks whichever display name maps to the module, falling back to the module name itself.
        val displayName = displayNames.entries.firstOrNull { it.value == keyed }?.key ?: keyed
        listOf(Summary(displayName, status, totalMs))
      }

      val steps = ArrayList<BuildStepResponse>()
      for (s in toEmit) {
        // Summary rows carry display names, so they are mapped back to the module name that keys
        // moduleStates.
        val moduleName = displayNames[s.name] ?: s.name
        val st = moduleStates[moduleName]
        val type =
          when {
            s.status == "FAILURE" -> "failed"
            s.status == "SKIPPED" -> "skipped"
            // Failure and skip take precedence; up-to-date needs a "nothing to compile" line and
            // no Compiling line for that module.
            st != null && st.upToDate && !st.compiled -> "up-to-date"
            else -> "built"
          }
        // An explicit recompile reason wins; otherwise up-to-date modules get "Nothing to
        // compile".
        val reason = st?.reason ?: if (st != null && st.upToDate && !st.compiled) "Nothing to compile" else null
        steps.add(BuildStepResponse(moduleName, moduleName, "module", type, s.ms, reason = reason))
      }
      return BuildMeasurement(steps)
    }
  }

  override fun resolve(config: LaunchConfig, root: Path): LaunchConfig = config

  /**
   * A fresh parser per call keeps accumulated state from carrying over between logs.
   */
  override fun locate(root: Path): MeasureSource = MavenLogParser()
}
