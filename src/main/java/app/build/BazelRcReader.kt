package app.build

import com.altatix.compiler.bazel.BazelRcConfig
import com.altatix.compiler.bazel.BazelRcFile
import com.altatix.compiler.bazel.BazelRcLine
import com.altatix.compiler.bazel.BazelRcOption
import com.altatix.compiler.bazel.BazelRcUnread
import com.altatix.compiler.bazel.BazelSettings
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads Bazel command options from .bazelrc files. Entry point is [loadSettings], which resolves
 * imports and collects configs while keeping each option's origin file and line.
 */
object BazelRcReader {
  private val importCommands = setOf("import", "try-import")

  private val expansionKinds =
    setOf("command_substitution", "process_substitution", "arithmetic_expansion")

  /**
   * Parses rc file text into its lines. Commands that cannot be reduced to plain words are reported
   * by their start line as unread.
   */
  fun parseRcFile(text: String, name: String): BazelRcFile {
    // A blank file yields no lines and no unread starts, so it is never reported.
    if (text.isBlank()) return BazelRcFile(emptyList())
    val tree =
      try {
        SourceParser.parse("bash", text)
      } catch (e: Exception) {
        System.err.println("Bazel: $name could not be parsed as an rc file. ${e::class.simpleName}: ${e.message}")
        // When parsing fails, the whole file is dropped and reported once, with start 1 as its
        // only unread entry.
        return BazelRcFile(emptyList(), listOf(1))
      }
    val allNodes = tree.rootNode().children()

    val corrupted = hashSetOf<Int>()
    var lastReal: SyntaxNode? = null
    for (node in allNodes) {
      if (node.isExtra()) continue
      // A node starting on a line the previous node still covers cannot be read line by line.
      val last = lastReal
      if (last != null && node.startRow() <= last.endRow()) {
        // Both nodes are marked so that neither is reduced to a line. The check below matches them
        // by start row.
        corrupted.add(last.startRow())
        corrupted.add(node.startRow())
      }
      lastReal = node
    }

    val lines = mutableListOf<BazelRcLine>()
    val unreadStarts = linkedSetOf<Int>()
    // -1 means no continuation is pending. It can never equal a node's start row.
    var continuationEnd = -1
    for (node in allNodes) {
      if (node.isExtra()) {
        // An extra node ending in a backslash continues onto the next line.
        if (tree.text(node).endsWith("\\")) continuationEnd = node.endRow() + 1
        continue
      }
      // Only a node that starts exactly on the row after the backslash line counts as continued.
      if (node.startRow() == continuationEnd) {
        // A command starting on a continued line is skipped; one spanning further lines is unread.
        if (node.endRow() > node.startRow()) unreadStarts.add(node.startRow())
        continue
      }
      val rcLine =
        if (node.type() == "command" && node.startRow() !in corrupted) toRcLine(tree, node) else null
      if (rcLine == null) {
        unreadStarts.add(node.startRow())
        continue
      }
      // A command with no argument words, such as a bare "build", is dropped without being
      // reported as unread.
      if (rcLine.words.isNotEmpty()) lines.add(rcLine)
    }
    return BazelRcFile(lines, unreadStarts.toList())
  }

  /** Collects the names given by `--config=name` and `--config name`. */
  fun extractConfigNames(args: List<String>): List<String> {
    val configs = mutableListOf<String>()
    for ((index, arg) in args.withIndex()) {
      val name =
        when {
          arg.startsWith("--config=") -> arg.substring("--config=".length)
          arg == "--config" -> args.getOrNull(index + 1)
          else -> null
        }
      // A trailing "--config" with no next element yields null. Blank names are skipped.
      if (!name.isNullOrBlank()) configs.add(name)
    }
    return configs
  }

  fun loadSettings(path: Path): BazelSettings {
    val ws = path.toAbsolutePath().normalize()
    val loader = RcFileLoader(ws)
    // If the workspace has no .bazelrc, nothing is loaded and the settings come back empty.
    loader.loadFile(ws.resolve(".bazelrc"), chain = listOf())
    return loader.toSettings()
  }

  // ---- Per-physical-line reduction ----

  private class WordParser {
    private val buffer = StringBuilder()

    /**
     * The cut persists across words, so every later token on the line is swallowed.
     */
    var cut = false // an unquoted '#' swallowed the rest of the physical line
      private set

    fun takeWord(): String {
      val word = buffer.toString()
      buffer.clear()
      return word
    }

    /** Returns false when the subtree holds content outside the modeled words (then: unread). */
    fun appendWord(tree: SyntaxTree, node: SyntaxNode): Boolean {
      if (cut) return true
      when (node.type()) {
        "concatenation" -> {
          for (child in node.children()) {
            if (!appendWord(tree, child)) return false
          }
          return true
        }
        "number",
        "word",
        "simple_expansion",
        -> appendUnquoted(tree.text(node))
        "expansion" -> {
          // Any nested substitution inside an expansion is not modeled.
          if (node.descendants().any { it.type() in expansionKinds }) return false
          appendUnquoted(tree.text(node))
        }
        "string" -> appendQuoted(tree.text(node), '"')
        "raw_string" -> appendQuoted(tree.text(node), '\'')
        else -> return false // any other node kind
      }
      return true
    }

    private fun appendUnquoted(text: String) {
      var i = 0
      while (i < text.length) {
        val c = text[i]
        // A trailing backslash with nothing after it is kept as is. For example, "a\ b" becomes "a
        // b".
        if (c == '\\' && i + 1 < text.length) {
          buffer.append(text[i + 1])
          i += 2
        } else if (c == '#') {
          cut = true // an unescaped '#' starts a comment and cuts the line here
          return
        } else {
          buffer.append(c)
          i++
        }
      }
    }

    private fun appendQuoted(text: String, quote: Char) {
      // The opening quote is skipped only if present. Reading stops at the first unescaped quote
      // character; a backslash escapes only inside double quotes, as in the shell.
      var i = if (text.startsWith(quote)) 1 else 0
      while (i < text.length) {
        val c = text[i]
        if (c == '\\' && quote == '"' && i + 1 < text.length) {
          buffer.append(text[i + 1])
          i += 2
        } else if (c == quote) {
          return
        } else {
          buffer.append(c)
          i++
        }
      }
    }
  }

  /**
   * Reduces one command node to a [BazelRcLine], splitting the head word at its first colon into
   * command and config, or returns null when any part falls outside the modeled word structure.
   */
  private fun toRcLine(tree: SyntaxTree, node: SyntaxNode): BazelRcLine? {
    val name = node.childByFieldName("name") ?: return null
    val args = node.children().filter { it !== name && !it.isExtra() }
    // Commands with any field other than argument words are not modeled.
    if (args.any { it.fieldName() != "argument" }) return null

    val parser = WordParser()
    // The name field must hold exactly one token.
    val nameToken = name.children().singleOrNull() ?: return null
    // A '#' inside the head word leaves no usable command, so the line is unread.
    if (!parser.appendWord(tree, nameToken) || parser.cut) return null
    val headWord = parser.takeWord()
    // For example, "build:ci" gives command "build". ":ci" gives an empty command and is rejected.
    val command = headWord.substringBefore(':')
    if (command.isEmpty()) return null

    val words = mutableListOf<String>()
    for (arg in args) {
      if (!parser.appendWord(tree, arg)) return null
      val word = parser.takeWord()
      // An empty word left by a comment cut is dropped.
      if (word.isNotEmpty() || !parser.cut) words.add(word)
      if (parser.cut) break // everything after the cut point is comment text
    }

    // An import needs exactly one word and no config; otherwise the whole line is unread.
    if (command in importCommands && (words.size != 1 || headWord.contains(':'))) return null

    // "build:" yields an empty config, which is stored as null and treated as no config.
    val config = headWord.substringAfter(':', missingDelimiterValue = "").ifEmpty { null }
    return BazelRcLine(command, config, words, node.startRow())
  }

  // ---- File and config resolution ----

  private class ConfigEntry(val file: String, val line: Int) {
    val commands = linkedSetOf<String>()
    val options = mutableListOf<BazelRcOption>()
    val expands = linkedSetOf<String>()
  }

  private class RcFileLoader(private val ws: Path) {
    private val visited = linkedSetOf<Path>()
    private val readFiles = mutableListOf<String>()
    private val entries = mutableListOf<BazelRcOption>()
    private val configs = linkedMapOf<String, ConfigEntry>()
    private val unreadFragments = mutableListOf<BazelRcUnread>()
    private val missingImports = linkedSetOf<String>()
    private val outsideWorkspaceImports = linkedSetOf<String>()
    private var cyclePath = listOf<String>()

    private fun rel(path: Path) = ws.relativize(path).toString().replace('\\', '/')

    fun loadFile(path: Path, chain: List<Path>): Boolean {
      // Only a non-regular file returns false. Read failures return true, so they are not also
      // counted as missing imports.
      if (!Files.isRegularFile(path)) return false
      // A file reached twice, for example through two imports, is applied only once.
      if (!visited.add(path)) return true // already loaded
      val displayName = rel(path)
      readFiles.add(displayName)
      val text =
        try {
          Files.readString(path)
        } catch (e: Exception) {
          unreadFragments.add(BazelRcUnread(displayName, 1))
          return true
        }
      val file = parseRcFile(text, displayName)
      for (start in file.unread) unreadFragments.add(BazelRcUnread(displayName, start))
      for (line in file.lines) {
        // The current file is added to the chain so that nested imports can detect cycles.
        if (line.command in importCommands) processImport(line, chain + listOf(path)) else applyLine(line, displayName)
      }
      return true
    }

    private fun applyLine(line: BazelRcLine, displayName: String) {
      val configName = line.config
      if (configName == null) {
        for (word in line.words) entries.add(BazelRcOption(line.command, word, displayName, line.line))
      } else {
        val config = configs.getOrPut(configName) { ConfigEntry(displayName, line.line) }
        config.commands.add(line.command)
        for (word in line.words) config.options.add(BazelRcOption(line.command, word, displayName, line.line))
        // These are the config names this config's own options refer to.
        config.expands.addAll(extractConfigNames(line.words))
      }
    }

    private fun processImport(line: BazelRcLine, chain: List<Path>) {
      val raw = line.words.single()
      // After substitution the path is absolute, and resolve returns it unchanged.
      val file = raw.replace("%workspace%", ws.toString())
      val target =
        try {
          // An invalid path string makes resolve throw. The raw text is then recorded as missing.
          ws.resolve(file).normalize()
        } catch (e: Exception) {
          missingImports.add(raw)
          return
        }
      // Imports pointing outside the workspace are only recorded, never read.
      if (!target.startsWith(ws)) {
        outsideWorkspaceImports.add(raw)
        return
      }
      if (chain.contains(target)) {
        // Only the first cycle is kept. For example, chain [a, b] importing a records [a, b, a].
        if (cyclePath.isEmpty()) {
          val closed = chain.subList(chain.indexOf(target), chain.size) + listOf(target)
          cyclePath = closed.map { rel(it) }
        }
        return
      }
      val found = loadFile(target, chain)
      // A missing try-import is ignored silently.
      if (!found && line.command == "import") missingImports.add(rel(target))
    }

    fun toSettings(): BazelSettings {
      val result =
        configs.map { (key, entry) ->
          BazelRcConfig(key, entry.commands.toList(), entry.options, entry.expands.toList(), entry.file, entry.line)
        }
      return BazelSettings(
        result,
        entries,
        readFiles,
        unreadFragments,
        missingImports.toList(),
        cyclePath,
        outsideWorkspaceImports.toList(),
      )
    }
  }
}
