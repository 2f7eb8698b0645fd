package com.altatix.projectmodel.python.manager

import java.nio.file.Path

/** The machine Python runs on, as its environment variables and home folder. */
class PythonMachine(val env: Map<String, String>, val home: Path) {
    companion object {
        /** This machine. */
        fun local(): PythonMachine = PythonMachine(System.getenv(), Path.of(System.getProperty("user.home")))
    }
}
