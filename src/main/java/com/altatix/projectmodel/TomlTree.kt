package com.altatix.projectmodel

/**
 * Where things stand in a TOML text: every table header with its line range, and every key with
 * its line and raw value text. A key whose value is an array gets one entry per element instead,
 * each with the element's own line, so the i-th entry of `project.dependencies` is the i-th
 * requirement. Values themselves are read with a TOML mapper; this only gives positions.
 */
class TomlTree private constructor(
    private val all: List<Entry>,
    private val tables: List<Table>,
) {
    /** A key (or array element) at full dotted [path]; [key] is the path inside the asked table. */
    data class Entry(val path: List<String>, val key: List<String>, val value: String, val line: Int)

    /** A `[table]` or `[[table]]` header: its 1-based [line] and the last line before the next header. */
    data class Table(val path: List<String>, val line: Int, val end: Int)

    fun entries(): List<Entry> = all

    /** The entries under [tablePath], keyed by their path inside it. */
    fun entries(tablePath: List<String>): List<Entry> =
        all.filter { it.path.size > tablePath.size && it.path.subList(0, tablePath.size) == tablePath }
            .map { it.copy(key = it.path.drop(tablePath.size)) }

    fun table(path: List<String>): Table? = tables.firstOrNull { it.path == path }

    fun lineOf(tablePath: List<String>, key: String): Int? = all.firstOrNull { it.path == tablePath + key }?.line

    private class Scanner(val text: String) {
        var pos = 0
        var line = 1
        val entries = mutableListOf<Entry>()
        val headers = mutableListOf<Pair<List<String>, Int>>()

        fun peek(offset: Int = 0): Char = if (pos + offset < text.length) text[pos + offset] else '\u0000'

        fun next(): Char = text[pos++].also { if (it == '\n') line++ }

        fun atEnd() = pos >= text.length

        /** Skips spaces, and with [newlines] also line breaks, commas and comments. */
        fun skipBlank(newlines: Boolean) {
            while (!atEnd()) {
                val c = peek()
                when {
                    c == ' ' || c == '\t' || c == '\r' -> next()
                    c == '#' -> while (!atEnd() && peek() != '\n') next()
                    newlines && (c == '\n' || c == ',') -> next()
                    else -> return
                }
            }
        }

        fun skipLine() {
            while (!atEnd() && next() != '\n') Unit
        }

        fun readString(): String {
            val quote = next()
            if (peek() == quote && peek(1) == quote) {
                next(); next()
                val start = pos
                while (!atEnd() && !(peek() == quote && peek(1) == quote && peek(2) == quote)) next()
                val body = text.substring(start, pos)
                repeat(3) { if (!atEnd()) next() }
                return body
            }
            val out = StringBuilder()
            while (!atEnd() && peek() != quote && peek() != '\n') {
                val c = next()
                if (c == '\\' && quote == '"' && !atEnd()) out.append(next()) else out.append(c)
            }
            if (!atEnd() && peek() == quote) next()
            return out.toString()
        }

        fun readKey(): List<String> {
            val parts = mutableListOf<String>()
            while (!atEnd()) {
                skipBlank(false)
                val c = peek()
                if (c == '"' || c == '\'') {
                    parts += readString()
                } else {
                    val start = pos
                    while (!atEnd() && (peek().isLetterOrDigit() || peek() == '_' || peek() == '-')) next()
                    if (pos == start) break
                    parts += text.substring(start, pos)
                }
                skipBlank(false)
                if (peek() == '.') next() else break
            }
            return parts
        }

        /** Consumes one value of any kind and returns its raw text. */
        fun skipValue(): String {
            val start = pos
            when (peek()) {
                '"', '\'' -> readString()
                '[', '{' -> {
                    var depth = 0
                    do {
                        when (peek()) {
                            '"', '\'' -> readString()
                            '#' -> skipBlank(false)
                            '[', '{' -> { depth++; next() }
                            ']', '}' -> { depth--; next() }
                            else -> next()
                        }
                    } while (!atEnd() && depth > 0)
                }
                else -> while (!atEnd() && peek() !in ",]}#\n") next()
            }
            return text.substring(start, pos).trim()
        }

        fun scan() {
            var table = emptyList<String>()
            while (!atEnd()) {
                skipBlank(true)
                if (atEnd()) break
                when (peek()) {
                    '[' -> {
                        val headerLine = line
                        while (peek() == '[') next()
                        table = readKey()
                        headers += table to headerLine
                        skipLine()
                    }
                    else -> {
                        val keyLine = line
                        val key = readKey()
                        skipBlank(false)
                        if (key.isEmpty() || peek() != '=') { skipLine(); continue }
                        next()
                        skipBlank(false)
                        val path = table + key
                        if (peek() == '[') {
                            next()
                            while (true) {
                                skipBlank(true)
                                if (atEnd() || peek() == ']') break
                                val elementLine = line
                                val start = pos
                                entries += Entry(path, path, skipValue(), elementLine)
                                if (pos == start) next()
                            }
                            if (!atEnd()) next()
                        } else {
                            entries += Entry(path, path, skipValue(), keyLine)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Null only for text it cannot walk at all. */
        fun parse(text: String): TomlTree? = runCatching {
            val scanner = Scanner(text).apply { scan() }
            val lastLine = text.lines().size
            val tables = scanner.headers.mapIndexed { index, (path, line) ->
                Table(path, line, scanner.headers.getOrNull(index + 1)?.second?.minus(1) ?: lastLine)
            }
            TomlTree(scanner.entries, tables)
        }.getOrNull()
    }
}
