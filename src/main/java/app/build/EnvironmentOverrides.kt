package app.build

import java.io.File
import java.nio.file.Path

/**
 * Turns a project's stored environment values into the variables a run is handed: a chosen Python
 * interpreter becomes its virtual environment on PATH; values stored under a variable's name pass
 * as they are; other choices, such as a build variant, are not variables and are left out.
 */
object EnvironmentOverrides {
    private val variableName = Regex("[A-Za-z_][A-Za-z0-9_]*")

    fun overlay(values: Map<String, String>): Map<String, String> = buildMap {
        values.filterKeys { variableName.matches(it) }.forEach { (name, value) -> put(name, value) }
        values[PythonEnvironmentSyncer.INTERPRETER]?.let { Path.of(it).parent }?.let { bin ->
            put("VIRTUAL_ENV", bin.parent.toString())
            put("PATH", bin.toString() + File.pathSeparator + (values["PATH"] ?: System.getenv("PATH").orEmpty()))
        }
    }
}
