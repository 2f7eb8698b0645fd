package com.altatix.projectmodel.r

import com.altatix.client.Json

/** An `renv.lock`: each locked package with its version and the packages it requires. */
class RenvLock(val packages: List<Package>) {
    data class Package(val name: String, val version: String?, val requirements: List<String>)

    companion object {
        /** Text that is not a lock file (no `Packages` object) gives null. */
        fun parse(text: String): RenvLock? {
            val packages = runCatching { Json.mapper.readTree(text) }.getOrNull()
                ?.path("Packages")?.takeIf { it.isObject } ?: return null
            return RenvLock(packages.properties().map { (name, pkg) ->
                Package(
                    pkg.path("Package").takeIf { it.isString }?.asString() ?: name,
                    pkg.path("Version").takeIf { it.isString }?.asString(),
                    pkg.path("Requirements").values().map { it.asString() },
                )
            })
        }
    }
}
