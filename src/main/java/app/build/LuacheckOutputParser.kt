package app.build

import com.altatix.diagnostic.Diagnostic

/**
 * Reads luacheck's plain lines with codes and ranges: `./a.lua:3:7-9: (W211) unused variable 'x'`
 * (codes starting with E are errors), and `luac -p`'s `luac: ./a.lua:3: '=' expected near 'x'`.
 */
class LuacheckOutputParser : OutputParser {
    override fun parseLine(line: String): List<Diagnostic> {
        val text = line.trimEnd()
        LUACHECK.matchEntire(text)?.let { m ->
            val (path, row, col, end, code, message) = m.destructured
            val severity = if (code.startsWith("E")) Diagnostic.Severity.ERROR else Diagnostic.Severity.WARNING
            return listOf(Diagnostic(path.removePrefix("./"), row.toInt(), col.toInt(), row.toInt(), end.toIntOrNull(), severity, message, code))
        }
        LUAC.matchEntire(text)?.let { m ->
            return listOf(Diagnostic(m.groupValues[1].removePrefix("./"), m.groupValues[2].toInt(), message = m.groupValues[3]))
        }
        return emptyList()
    }

    private companion object {
        val LUACHECK = Regex("""^(\S.*?):(\d+):(\d+)(?:-(\d+))?: \(([EW]\d+)\) (.+)$""")
        val LUAC = Regex("""^(?:\S*/)?luac[\d.]*: (\S.*?):(\d+): (.+)$""")
    }
}
