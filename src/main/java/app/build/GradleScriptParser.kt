/*
 * scan is the shared statement splitter: it tracks braces, parentheses, strings and comments, and
 * calls back with each statement, its enclosing block labels, its start line and whether it opens
 * a block. parse uses the block stack to choose the list a plugin goes to: top level,
 * `subprojects` or `allprojects`. It records top-level task declarations, and through openTask
 * fills a task's group and description from statements directly inside the block its declaration
 * opened. blockRange is a separate brace walk that returns line spans.
 */
package app.build

import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript

/**
 * Reads the plugins and tasks of a Gradle build script (Groovy or Kotlin DSL) from its text,
 * without running it. Blocks are followed by their braces, outside strings and comments.
 */
object GradleScriptParser {
    private val PLUGIN_ID = Regex("""^id\s*\(?\s*["']([^"']+)["']""")
    private val PLUGIN_KOTLIN = Regex("""^kotlin\s*\(\s*["']([^"']+)["']""")
    private val PLUGIN_ALIAS = Regex("""^alias\s*\(\s*libs\.plugins\.([\w.]+)""")
    /**
     * This matches a bare id such as `java` or a backticked `` `kotlin-dsl` ``, after any
     * `version` or `apply` tail has been cut.
     */
    private val PLUGIN_BARE = Regex("""^`?([A-Za-z][\w.-]*)`?$""")
    private val APPLY = Regex("""^apply\s*\(?\s*plugin\s*[:=]\s*["']([^"']+)["']""")
    private val TASK = listOf(
        Regex("""^(?:project\.)?tasks\.(?:register|create)\s*(?:<[^>]*>)?\s*\(\s*["']([\w.-]+)["']"""),
        Regex("""^task\s*\(\s*["']([\w.-]+)["']"""),
        Regex("""^task\s+([A-Za-z_]\w*)"""),
        Regex("""^val\s+(\w+)\s+by\s+tasks\.(?:registering|creating)"""),
    )
    /**
     * Matches `group = "build"` or the Groovy `description "x"` form; the greedy `.*` runs to the
     * last quote.
     */
    private val TASK_FIELD = Regex("""^(group|description)\s*=?\s*["'](.*)["']$""")

    /** The script's plugins and tasks; null for blank text. */
    fun parse(path: String, text: String): GradleScript? {
        if (text.isBlank()) return null
        val plugins = mutableListOf<GradlePlugin>()
        val forSubprojects = mutableListOf<GradlePlugin>()
        val forAll = mutableListOf<GradlePlugin>()
        val tasks = mutableListOf<GradleScript.Task>()
        var openTask: Int? = null
        scan(text) { statement, stack, line, opens ->
            val inPlugins = stack.lastOrNull() == "plugins"
            // Inside `subprojects { plugins { } }` the stack is [subprojects, plugins], so the
            // scope is [subprojects]. Any other scope, such as `buildscript`, gives no target and
            // the plugin is dropped.
            val scope = if (inPlugins) stack.dropLast(1) else stack
            val target = when (scope) {
                emptyList<String>() -> plugins
                listOf("subprojects") -> forSubprojects
                listOf("allprojects") -> forAll
                else -> null
            }
            // Outside a plugins block, only `apply plugin: "x"` forms count.
            val plugin = if (inPlugins) pluginOf(statement, line) else APPLY.find(statement)?.let { GradlePlugin(it.groupValues[1], line = line) }
            // `id("x") apply false` declares a plugin without applying it, so it is not added.
            if (plugin != null && target != null && !(inPlugins && Regex("""\bapply\s*\(?\s*false""").containsMatchIn(statement))) target += plugin
            if (stack.isEmpty()) {
                val name = TASK.firstNotNullOfOrNull { it.find(statement)?.groupValues?.get(1) }
                if (name != null) tasks += GradleScript.Task(name, null, null, line)
                // Only a top-level statement that opens a block changes openTask: a task header
                // selects that task, and any other block clears it. So `tasks.register("hello") {`
                // followed by `group = "demo"` sets the group of hello.
                if (opens) openTask = if (name != null) tasks.lastIndex else null
            } else if (stack.size == 1) {
                val field = TASK_FIELD.find(statement)
                val index = openTask
                if (field != null && index != null) {
                    val value = field.groupValues[2]
                    tasks[index] = if (field.groupValues[1] == "group") tasks[index].copy(group = value) else tasks[index].copy(description = value)
                }
            }
        }
        return GradleScript(plugins, forSubprojects, forAll, tasks)
    }

    /**
     * The 1-based lines of the innermost `{…}` block of [text] that holds [line] (a block opened on
     * [line] counts), from its `{` to its `}`; null when no block holds it. Braces in strings and
     * comments are skipped.
     */
    fun blockRange(path: String, text: String, line: Int): IntRange? {
        // Holds the start row of each `{` not yet closed, innermost last.
        val opened = ArrayList<Int>()
        var found: IntRange? = null
        var row = 1
        var i = 0
        while (i < text.length) {
            val skipTo = when {
                text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }
                text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                // A quoted string stops at a line end, so a stray quote cannot hide the braces of
                // later lines.
                text[i] == '"' || text[i] == '\'' -> {
                    var end = i + 1
                    while (end < text.length && text[end] != text[i] && text[end] != '\n') end += if (text[end] == '\\') 2 else 1
                    minOf(text.length, end + 1)
                }
                else -> null
            }
            if (skipTo != null) {
                // Counts newlines skipped inside block comments and strings. A `//` comment stops
                // at its `\n`, which the main loop then counts.
                row += text.substring(i, skipTo).count { it == '\n' }
                i = skipTo
                continue
            }
            when (text[i]) {
                '{' -> opened += row
                '}' -> opened.removeLastOrNull()?.let { start ->
                    if (start <= line && line <= row && (found == null || start >= found!!.first)) found = start..row
                }
                '\n' -> row++
            }
            i++
        }
        return found
    }

    private fun pluginOf(statement: String, line: Int): GradlePlugin? {
        // Order matters: an alias or an `id(...)` is tried before the bare-word fallback.
        PLUGIN_ALIAS.find(statement)?.let { return GradlePlugin(it.groupValues[1], alias = true, line = line) }
        PLUGIN_ID.find(statement)?.let { return GradlePlugin(it.groupValues[1], line = line) }
        PLUGIN_KOTLIN.find(statement)?.let { return GradlePlugin("org.jetbrains.kotlin.${it.groupValues[1]}", line = line) }
        val bare = statement.substringBefore(" version ").substringBefore(" apply ").trim()
        return PLUGIN_BARE.find(bare)?.let { GradlePlugin(it.groupValues[1], line = line) }
    }

    /**
     * Calls [statement] for each statement of [text] with the labels of the blocks around it (the
     * text before each enclosing `{`), its 1-based line, and whether it opens a block. Statements end
     * at a line break outside parentheses, at `;` and at braces; comments are skipped.
     */
    internal fun scan(text: String, statement: (String, List<String>, Int, Boolean) -> Unit) {
        // stack holds block labels, current holds the statement text, start is its first line, and
        // parens is the count of open parentheses, so a newline inside a call does not end the
        // statement.
        val stack = ArrayList<String>()
        val current = StringBuilder()
        var line = 1
        var start = 1
        var parens = 0
        var i = 0
        fun flush(opens: Boolean) {
            val s = current.toString().trim()
            if (s.isNotEmpty() || opens) statement(s, stack.toList(), start, opens)
            current.clear()
            // parens is reset for each statement, so an unbalanced `)` does not carry over into
            // the next one.
            parens = 0
        }
        while (i < text.length) {
            val c = text[i]
            when {
                // The `\n` is left for the main loop, so a comment at the end of a statement's
                // line still ends that statement.
                c == '/' && text.startsWith("//", i) -> { while (i < text.length && text[i] != '\n') i++; continue }
                c == '/' && text.startsWith("/*", i) -> {
                    val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    line += text.substring(i, end).count { it == '\n' }
                    i = end
                    continue
                }
                c == '"' || c == '\'' -> {
                    // A `"""…"""` string is taken whole, newlines included. line then advances by
                    // its newlines, and if the literal begins a statement, start is its first
                    // line.
                    val quote = if (text.startsWith("\"\"\"", i)) "\"\"\"" else c.toString()
                    var end = i + quote.length
                    while (end < text.length && !text.startsWith(quote, end)) end += if (text[end] == '\\') 2 else 1
                    end = minOf(text.length, end + quote.length)
                    val literal = text.substring(i, end)
                    if (current.isEmpty()) start = line
                    current.append(literal)
                    line += literal.count { it == '\n' }
                    i = end
                    continue
                }
                // The label is the text before `{`, such as `tasks.register("a")`. It is reported
                // with opens=true before it is pushed, so the callback sees it under the outer
                // stack; a bare `{` is reported too, with an empty label.
                c == '{' -> { val label = current.toString().trim(); flush(true); stack += label }
                // A `}` first ends the statement in progress inside the block, then pops the
                // block; an extra `}` pops nothing.
                c == '}' -> { flush(false); if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
                // With a parenthesis open, a newline continues the statement, so `implementation(`
                // and `"a:b")` on the next line form one statement.
                c == ';' || (c == '\n' && parens <= 0) -> flush(false)
                else -> {
                    // Leading whitespace moves start forward, and a leading newline moves it to
                    // the next line, so a statement's line is that of its first non-space
                    // character.
                    if (c == '(') parens++ else if (c == ')') parens--
                    if (current.isEmpty() && c.isWhitespace()) start = line + if (c == '\n') 1 else 0
                    else { if (current.isEmpty()) start = line; current.append(c) }
                }
            }
            // line advances after the newline's flush, so a statement is reported with the line it
            // began on.
            if (c == '\n') line++
            i++
        }
        // This reports a last statement that has no newline after it.
        flush(false)
    }
}
