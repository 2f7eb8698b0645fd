package app.build

import com.altatix.projectmodel.ruby.RakeTask

/**
 * The tasks a Rakefile or `.rake` file defines: `task :name` (and `task name: deps`,
 * `task "name"`), inside `namespace :ns do` blocks, with the `desc` given before each, and the
 * tasks that `SomeTask.new(:name)` helpers (RSpec, Rake::TestTask, ...) define.
 */
object RakefileParser {
    private val namespace = Regex("""^namespace\s*\(?\s*:?["']?([\w-]+(?::[\w-]+)*)["']?\s*\)?\s+do\b""")
    private val task = Regex("""^(?:task|multitask)\s*\(?\s*:?["']?([\w-]+(?::[\w-]+)*)["']?""")
    private val helperTask = Regex("""^[\w:]*Task\.new\s*\(?\s*:?["']?([\w-]+(?::[\w-]+)*)["']?""")
    private val desc = Regex("""^desc\s*\(?\s*["'](.*)["']\s*\)?$""")
    private val opensBlock = Regex("""\bdo\s*(\|[^|]*\|)?$""")

    fun parseTasks(text: String): List<RakeTask> {
        val tasks = mutableListOf<RakeTask>()
        // One entry per open `do` block: the namespace it opens, null for any other block.
        val blocks = ArrayDeque<String?>()
        var description: String? = null
        text.lines().forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            if (line == "end" || line.startsWith("end ") || line == "end)") {
                blocks.removeLastOrNull()
                return@forEachIndexed
            }
            desc.matchEntire(line)?.let { description = it.groupValues[1]; return@forEachIndexed }
            val ns = namespace.find(line)
            val name = (task.find(line) ?: helperTask.find(line))?.groupValues?.get(1)
            if (ns == null && name != null) {
                val full = (blocks.filterNotNull() + name).joinToString(":")
                tasks += RakeTask(full, description, index + 1)
                description = null
            }
            if (opensBlock.containsMatchIn(line)) blocks.addLast(ns?.groupValues?.get(1))
        }
        return tasks.distinctBy { it.name }
    }
}
