/*
 * Feeds each tool's captured output through a LogBuffer wrapped around that tool's parser and
 * compares the diagnostics it yields. Every case is reduced to path, line, column, severity,
 * message and code, so the checks cover path cleanup, code extraction, severity mapping and
 * skipping of summary or context lines. Some cases wrap or combine parsers, such as a make folder
 * tracker around the CMake parser or two readers merged so one problem is reported once.
 */
package app.build

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity.ERROR
import com.altatix.diagnostic.Diagnostic.Severity.INFO
import com.altatix.diagnostic.Diagnostic.Severity.WARNING
import com.altatix.diagnostic.reader.JavacReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Each tool's parser on its real output, read through [LogBuffer] as a run's stream is. */
class OutputParsersTest {
    /**
     * Appends the whole output and then flushes, so diagnostics held back for a multi-line block,
     * such as CMake's, are also returned.
     */
    private fun read(parser: OutputParser, output: String): List<Diagnostic> =
        LogBuffer(parser).let { it.append(output) + it.flush() }

    /**
     * Keeps only the six fields every assertion compares.
     */
    private fun brief(d: Diagnostic) = listOf(d.path, d.line, d.column, d.severity, d.message, d.code)

    @Test
    fun `native tools - gcc, clang and CMake blocks, make -w folders, go and the linker`() {
        val cmake = """
            |src/main.c:3:5: error: use of undeclared identifier 'x'
            |src/util.h:10:1: warning: unused function 'f' [-Wunused-function]
            |CMake Error at CMakeLists.txt:12 (add_executable):
            |  Cannot find source file:
            |
            |    missing.c
            |
            |-- Configuring incomplete, errors occurred!
            |""".trimMargin()
        // The CMake block's indented lines join into one message with blank lines and indentation
        // dropped, and it has no column; the bracketed gcc flag becomes the code.
        assertEquals(
            listOf(
                listOf("src/main.c", 3, 5, ERROR, "use of undeclared identifier 'x'", null),
                listOf("src/util.h", 10, 1, WARNING, "unused function 'f'", "-Wunused-function"),
                listOf("CMakeLists.txt", 12, null, ERROR, "Cannot find source file: missing.c", null),
            ),
            read(CMakeOutputParser(), cmake).map(::brief),
        )
        // The make -w "Entering directory" line sets the folder, so the relative a.c is reported
        // as /work/lib/a.c.
        val make = "make[1]: Entering directory '/work/lib'\na.c:2:1: error: expected ';'\nmake[1]: Leaving directory '/work/lib'\n"
        assertEquals(listOf("/work/lib/a.c"), read(MakeOutputTracker(CMakeOutputParser()), make).map { it.path })
        // The "# example.com/app" package header gives no diagnostic and "./" is stripped from
        // main.go; the linker line has no path, so line is 0.
        val go = "# example.com/app\n./main.go:12:5: undefined: foo\n/usr/bin/ld: cannot find -lfoo\n"
        assertEquals(
            listOf(listOf("main.go", 12, 5, ERROR, "undefined: foo", null), listOf(null, 0, null, ERROR, "cannot find -lfoo", null)),
            read(LinkerDiagnosticParser(), go).map(::brief),
        )
    }

    @Test
    fun `JVM tools - javac, Maven and kotlinc lines, one problem once when readers overlap`() {
        val out = """
            |/p/src/A.java:12: error: cannot find symbol
            |[ERROR] /p/src/main/java/B.java:[4,9] ';' expected
            |[WARNING] file:///p/src/main/kotlin/C.kt:3:5 Variable 'x' is never used
            |e: file:///p/src/D.kt:7:1 Unresolved reference 'y'.
            |""".trimMargin()
        assertEquals(
            listOf(
                listOf("/p/src/A.java", 12, null, ERROR, "cannot find symbol", null),
                listOf("/p/src/main/java/B.java", 4, 9, ERROR, "';' expected", null),
                listOf("/p/src/main/kotlin/C.kt", 3, 5, WARNING, "Variable 'x' is never used", null),
                listOf("/p/src/D.kt", 7, 1, ERROR, "Unresolved reference 'y'.", null),
            ),
            read(DiagnosticReaders.combine(GccDiagnosticParser(), JavacReader()), out).map(::brief),
        )
        // One Scala error on a single line and one as a block whose code sits in brackets and
        // whose message is the last "|" line; the closing count line adds nothing.
        val scala = """
            |[error] /p/src/main/scala/A.scala:3:10: not found: value y
            |[error] -- [E006] Not Found Error: /p/src/main/scala/B.scala:5:2 -----------
            |[error] 5 |  z
            |[error]   |  ^
            |[error]   |  Not found: z
            |[error] two errors found
            |""".trimMargin()
        assertEquals(
            listOf(listOf("/p/src/main/scala/A.scala", 3, 10, ERROR, "not found: value y", null), listOf("/p/src/main/scala/B.scala", 5, 2, ERROR, "Not found: z", "E006")),
            read(ScalaOutputParser(), scala).map(::brief),
        )
    }

    @Test
    fun `script and typed languages - tsc, cargo, dotnet, mypy, pyright, compileall`() {
        // The position comes from "(3,7)" and the TS2322 code from after "error".
        assertEquals(
            listOf(listOf("src/a.ts", 3, 7, ERROR, "Type 'string' is not assignable to type 'number'.", "TS2322")),
            read(TscOutputParser(), "src/a.ts(3,7): error TS2322: Type 'string' is not assignable to type 'number'.\n").map(::brief),
        )
        // A code in "error[E0425]" moves to the code field, and the closing "could not compile"
        // line, which has no location, is dropped.
        assertEquals(
            listOf(listOf("src/main.rs", 2, 9, WARNING, "unused variable: `x`", null), listOf("src/main.rs", 3, 5, ERROR, "cannot find value `y` in this scope", "E0425")),
            read(CargoShortParser(), "src/main.rs:2:9: warning: unused variable: `x`\nsrc/main.rs:3:5: error[E0425]: cannot find value `y` in this scope\nerror: could not compile `app`\n").map(::brief),
        )
        // The trailing "[/p/App.csproj]" project tag is left out of the message.
        assertEquals(
            listOf(listOf("/p/Program.cs", 12, 5, ERROR, "The name 'x' does not exist in the current context", "CS0103")),
            read(DotNetOutputParser(), "/p/Program.cs(12,5): error CS0103: The name 'x' does not exist in the current context [/p/App.csproj]\n").map(::brief),
        )
        // mypy's trailing "[assignment]" becomes the code with the two spaces before it trimmed,
        // and a "note" maps to INFO.
        assertEquals(
            listOf(listOf("pkg/a.py", 12, 5, ERROR, "Incompatible types in assignment", "assignment"), listOf("pkg/a.py", 13, 1, INFO, "See docs", null)),
            read(MypyParser(), "pkg/a.py:12:5: error: Incompatible types in assignment  [assignment]\npkg/a.py:13:1: note: See docs\n").map(::brief),
        )
        // The bare file header line and the count summary give no diagnostics; only the indented
        // line does.
        val pyright = "/p/a.py\n  /p/a.py:3:8 - error: Import \"x\" could not be resolved (reportMissingImports)\n1 error, 0 warnings, 0 informations\n"
        assertEquals(listOf(ERROR), read(PyrightParser(false), pyright).map { it.severity })
        // Built with true, the same error is reported as a WARNING, while false keeps ERROR.
        assertEquals(listOf(listOf("/p/a.py", 3, 8, WARNING, "Import \"x\" could not be resolved", "reportMissingImports")), read(PyrightParser(true), pyright).map(::brief))
        val compileall = "*** Error compiling './bad.py'...\n  File \"./bad.py\", line 1\n    def f(:\n          ^\nSyntaxError: invalid syntax\n"
        // The expected column 7 matches the caret's place below the source line: ten spaces before
        // the caret, less the four-space indent, plus one.
        assertEquals(listOf(listOf("bad.py", 1, 7, ERROR, "invalid syntax", "SyntaxError")), read(CompileallParser(), compileall).map(::brief))
    }

    @Test
    fun `syntax checks - php, phpstan, ruby, luacheck and luac, R, Julia`() {
        // PHP lint gives a line but no column, the "./" is stripped, and the "Errors parsing"
        // summary is dropped.
        assertEquals(listOf(listOf("a.php", 3, null, ERROR, "syntax error, unexpected token \"}\"", null)),
            read(PhpLintParser(), "PHP Parse error:  syntax error, unexpected token \"}\" in ./a.php on line 3\nErrors parsing ./a.php\n").map(::brief))
        // PHPStan's "path:line:message" form has no column.
        assertEquals(listOf(listOf("/p/src/Foo.php", 12, null, ERROR, "Call to undefined method Foo::bar().", null)),
            read(PhpStanOutputParser(), "/p/src/Foo.php:12:Call to undefined method Foo::bar().\n").map(::brief))
        // A Ruby line without "warning:" is reported as ERROR, and "Syntax OK" gives nothing.
        assertEquals(listOf(listOf("a.rb", 3, null, WARNING, "assigned but unused variable - x", null), listOf("b.rb", 5, null, ERROR, "syntax error, unexpected end-of-input", null)),
            read(RubyWarningParser(), "./a.rb:3: warning: assigned but unused variable - x\n./b.rb:5: syntax error, unexpected end-of-input\nSyntax OK\n").map(::brief))
        // luacheck's range "3:7-9" keeps the start column 7 and its "(W211)" becomes the code; the
        // "luac:" line is a syntax error without a column.
        assertEquals(
            listOf(listOf("a.lua", 3, 7, WARNING, "unused variable 'x'", "W211"), listOf("b.lua", 4, null, ERROR, "'=' expected near 'y'", null)),
            read(LuacheckOutputParser(), "./a.lua:3:7-9: (W211) unused variable 'x'\nluac: ./b.lua:4: '=' expected near 'y'\n").map(::brief),
        )
        // The numbered source line after the R error is context and not a second diagnostic.
        assertEquals(listOf(listOf("R/a.R", 3, 5, ERROR, "unexpected symbol", null)), read(RParseErrorParser(), "./R/a.R:3:5: unexpected symbol\n2: x <- 1\n").map(::brief))
        // Julia's location comes from the "# Error @" line and the message from the marker line
        // under the source.
        val julia = "ParseError:\n# Error @ ./src/a.jl:2:7\nf(x = \n#     └ ── unexpected end of input\n"
        assertEquals(listOf(listOf("src/a.jl", 2, 7, ERROR, "unexpected end of input", null)), read(JuliaOutputParser(), julia).map(::brief))
    }
}
