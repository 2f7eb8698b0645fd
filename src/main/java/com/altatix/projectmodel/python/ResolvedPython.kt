package com.altatix.projectmodel.python

import java.nio.file.Path

/** The Python a project runs with: its virtual environment folder, null when it has none. */
data class ResolvedPython(val environment: Path?)
