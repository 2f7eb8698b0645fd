/*
 * Finds the site's root URLconf, then walks its urlpatterns by scanning the raw text, counting
 * brackets and skipping quotes. load starts the walk with the prefix "/" and the root already
 * marked visited. Each include passes its joined path down as the next prefix, along with its
 * namespace. The visited set holds the chain of includes, so a module that includes itself,
 * directly or through others, is not read again. Only a dotted module that maps to a file in files
 * is followed.
 */
package app.build

import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoUrl

/**
 * Reads a Django site's URL configuration from source, without running it: the settings module
 * that manage.py names, its `ROOT_URLCONF`, and that module's `urlpatterns` with the `path()`,
 * `re_path()` and `url()` entries in it, following `include()`s into the project's own modules.
 * [files] and the paths [read] takes are relative to the site; the [DjangoUrl] files it gives are
 * relative to the panel's folder.
 */
class DjangoUrlConfLoader(
    private val site: DjangoSite,
    private val files: List<String>,
    private val read: (String) -> String?,
) {
    /** The site's URLs and the root URLconf file they start from (null when none is found). */
    data class UrlConf(val urls: List<DjangoUrl>, val file: String?)

    fun load(): UrlConf {
        val root = rootUrlConf() ?: return UrlConf(emptyList(), null)
        return UrlConf(loadModule(root, "/", null, setOf(root)), site.path(root))
    }

    private fun rootUrlConf(): String? {
        // The module name is taken from the quoted pair after DJANGO_SETTINGS_MODULE in manage.py,
        // such as "proj.settings".
        val settings = read("manage.py")?.let { settingsModule.find(it)?.groupValues?.get(1) }
        val settingsFiles = settings?.let { module ->
            val base = module.replace('.', '/')
            // A settings package counts too: for proj.settings, proj/settings.py or any .py under
            // proj/settings/ is read in sorted order, and the first file with a ROOT_URLCONF line
            // wins.
            files.filter { it == "$base.py" || it.startsWith("$base/") && it.endsWith(".py") }.sorted()
        }.orEmpty()
        settingsFiles.firstNotNullOfOrNull { file -> read(file)?.let { rootUrlConfSetting.find(it)?.groupValues?.get(1) } }
            ?.let { moduleFile(it) }?.let { return it }
        // Without a readable setting, a urls.py beside a settings.py.
        return files.filter { it.endsWith("urls.py") && ProjectFiles.join(ProjectFiles.parentDir(it), "settings.py") in files }.minOrNull()
    }

    private fun moduleFile(module: String): String? {
        val base = module.replace('.', '/')
        // A plain module file is tried before a package's __init__.py. The result is null when
        // neither is among files.
        return listOf("$base.py", "$base/__init__.py").firstOrNull { it in files }
    }

    private fun loadModule(file: String, prefix: String, namespace: String?, visited: Set<String>): List<DjangoUrl> {
        val text = read(file) ?: return emptyList()
        // A namespace passed down from the including entry takes precedence over this file's own
        // app_name.
        val ns = namespace ?: appName.find(text)?.groupValues?.get(1)
        return urlpatterns.findAll(text).flatMap { statement ->
            val conditional = statement.groupValues[1].isNotEmpty()
            // For .append( the match ends on the parenthesis itself, so open is that parenthesis.
            // For = it is the first bracket after it.
            val open = text.indexOfAny(charArrayOf('[', '('), statement.range.last).takeIf { it >= 0 } ?: return@flatMap emptySequence()
            val close = closing(text, open)
            // Only calls directly inside the list, at depth 1 from open, become entries. A path()
            // nested in another call's arguments is not one.
            calls.findAll(text.substring(0, close)).filter { it.range.first > open && depthAt(text, open, it.range.first) == 1 }
                .mapNotNull { call -> entry(text, file, call, prefix, ns, visited, conditional) }
        }.toList()
    }

    private fun entry(text: String, file: String, call: MatchResult, prefix: String, ns: String?, visited: Set<String>, conditional: Boolean): DjangoUrl? {
        // The call regex ends on the call's opening parenthesis.
        val open = call.range.last
        val args = splitArgs(text.substring(open + 1, closing(text, open)))
        // A route that is not a plain string literal drops the entry.
        val route = args.getOrNull(0)?.let { literal(it) } ?: return null
        val regex = call.groupValues[1] != "path"
        // For example, prefix "/blog/" with re_path(r'^post/$') gives "/blog/post/".
        val path = prefix + (if (regex) route.removePrefix("^").removeSuffix("$") else route)
        val line = text.substring(0, call.range.first).count { it == '\n' } + 1
        // Arguments after the view that have the form key=value become keywords; other arguments
        // are ignored.
        val kwargs = args.drop(2).mapNotNull { arg -> arg.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }.toMap()
        val note = if (regex) "regular expression" else null
        val target = args.getOrNull(1)?.trim().orEmpty()
        if (!target.startsWith("include(")) {
            // With namespace "blog" and name='detail' the qualified name is "blog:detail". Without
            // a namespace it is just "detail".
            val name = kwargs["name"]?.let { literal(it) }
            return DjangoUrl(site.path(file), line, path, view = DjangoUrl.View(target.ifEmpty { null }),
                qualifiedName = name?.let { listOfNotNull(ns, it).joinToString(":") }, note = note, conditional = conditional)
        }
        val includeArgs = splitArgs(target.removePrefix("include(").removeSuffix(")"))
        val first = includeArgs.firstOrNull()?.trim().orEmpty()
        // For the tuple form include(('blog.urls', 'blog')), the module comes from the tuple's
        // first item.
        val module = literal(first) ?: first.removePrefix("(").let { splitArgs(it).firstOrNull()?.let(::literal) }
        // An explicit namespace= argument comes first; otherwise the tuple's second item is used.
        val innerNs = includeArgs.drop(1).firstNotNullOfOrNull { arg -> arg.substringAfter("namespace=", "").takeIf { it.isNotEmpty() }?.let(::literal) }
            ?: first.takeIf { it.startsWith("(") }?.let { splitArgs(it.removePrefix("(").removeSuffix(")")).getOrNull(1)?.let(::literal) }
        val included = module?.let { moduleFile(it) }
        // Namespaces nest with colons: outer "api" and inner "v1" give "api:v1". The inner part
        // falls back to the included file's app_name, and an empty result becomes null.
        val namespace = listOfNotNull(ns, innerNs ?: included?.let { read(it) }?.let { appName.find(it)?.groupValues?.get(1) }).joinToString(":").ifEmpty { null }
        // A module included from two separate places is read for each of them; only a repeat
        // within one chain of includes is skipped.
        val children = if (included != null && included !in visited) loadModule(included, path, namespace, visited + included) else emptyList()
        // When the include argument is not a literal, such as admin.site.urls, its raw text is
        // kept. A literal that maps to no file is noted as not in this project.
        return DjangoUrl(site.path(file), line, path, include = module ?: first, namespace = namespace, children = children,
            note = note ?: if (module != null && included == null) "not in this project" else null, conditional = conditional)
    }

    /** The index of the bracket closing the one at [open], skipping strings and comments. */
    private fun closing(text: String, open: Int): Int {
        // All bracket kinds count alike. When the brackets never balance, the result is
        // text.length.
        var depth = 0
        var i = open
        while (i < text.length) {
            when (text[i]) {
                '"', '\'' -> i = stringEnd(text, i)
                '#' -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (--depth == 0) return i
            }
            // This steps past the bracket, the closing quote, or the newline that ended a comment.
            i++
        }
        return text.length
    }

    private fun stringEnd(text: String, start: Int): Int {
        val quote = text[start]
        var i = start + 1
        // A backslash skips the escaped character. An unclosed string ends at text.length.
        while (i < text.length && text[i] != quote) i += if (text[i] == '\\') 2 else 1
        return i
    }

    private fun depthAt(text: String, open: Int, at: Int): Int {
        var depth = 0
        // The bracket at open itself makes the depth 1, so a call directly in the list reads 1.
        var i = open
        while (i < at) {
            when (text[i]) {
                '"', '\'' -> i = stringEnd(text, i)
                '(', '[', '{' -> depth++
                ')', ']', '}' -> depth--
            }
            i++
        }
        return depth
    }

    /** Top-level comma-separated arguments. */
    private fun splitArgs(args: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var start = 0
        var i = 0
        while (i < args.length) {
            when (args[i]) {
                '"', '\'' -> i = stringEnd(args, i)
                '(', '[', '{' -> depth++
                ')', ']', '}' -> depth--
                ',' -> if (depth == 0) { out += args.substring(start, i).trim(); start = i + 1 }
            }
            i++
        }
        // The last piece is added only when it is not empty, so "a, b," gives two arguments and ""
        // gives none.
        args.substring(start.coerceAtMost(args.length)).trim().takeIf { it.isNotEmpty() }?.let { out += it }
        return out
    }

    /** The text of a plain string literal (`'a'`, `r"^a$"`), null for anything else. */
    private fun literal(code: String): String? = stringLiteral.matchEntire(code.trim())?.groupValues?.get(2)

    private companion object {
        val settingsModule = Regex("""DJANGO_SETTINGS_MODULE["']\s*,\s*["']([\w.]+)["']""")
        val rootUrlConfSetting = Regex("""(?m)^ROOT_URLCONF\s*=\s*["']([\w.]+)["']""")
        val appName = Regex("""(?m)^app_name\s*=\s*["']([\w.-]+)["']""")
        // Group 1 captures the line's indentation, which entry treats as the conditional mark.
        val urlpatterns = Regex("""(?m)^([ \t]*)urlpatterns\s*(?:\+?=|\.append\(|\.extend\()""")
        val calls = Regex("""\b(path|re_path|url)\s*\(""")
        // Group 2 is the text between matching quotes, with escapes left as written. F-strings and
        // concatenations do not match.
        val stringLiteral = Regex("""^[rRuU]?(["'])(.*)\1$""")
    }
}
