package com.altatix.formatter

/** The languages a file is formatted in on save, by the file extensions they own. */
enum class FormatterLanguage(private val extensions: Set<String>) {
    /** Formatted with Ruff. */
    PYTHON(setOf("py", "pyi")),

    /** C and C++, formatted with clang-format. */
    CPP(setOf("c", "h", "cc", "cpp", "cxx", "hh", "hpp", "hxx")),
    ;

    companion object {
        /** The language of a lower-case file extension, or null when nothing formats it. */
        fun forExtension(ext: String): FormatterLanguage? = entries.firstOrNull { ext in it.extensions }
    }
}
