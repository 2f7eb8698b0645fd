/*
 * Locates a path from candidate names and directories; single-name calls delegate.
 */
package app.build

import java.nio.file.Path

fun interface PathFinder { 
    fun find(names: List<String>, dirs: List<Path>): Path?
    fun find(name: String, dirs: List<Path> = emptyList()): Path? = find(listOf(name), dirs)
}
