package com.altatix.projectmodel.r

/** An R package `DESCRIPTION` file (Debian control format). */
class RDescription(val name: String?) {
    companion object {
        private val PACKAGE = Regex("""(?m)^Package:\s*(\S+)\s*$""")

        fun parse(text: String): RDescription = RDescription(PACKAGE.find(text)?.groupValues?.get(1))
    }
}
