package app.build

import com.altatix.client.Json

/**
 * The package manager that runs a package.json's scripts: the one its `packageManager` field
 * names (`pnpm@9.1.0` gives pnpm), else the one whose lockfile sits beside it or in a folder above,
 * else npm.
 */
class PackageManagerLocator {
    fun locate(packageJsonPath: String, files: ProjectFiles): String {
        for (dir in files.ancestors(ProjectFiles.parentDir(packageJsonPath))) {
            val declared = files.readText(ProjectFiles.join(dir, "package.json"))
                ?.let { runCatching { Json.mapper.readTree(it).path("packageManager").asString("") }.getOrNull() }
                ?.substringBefore('@')
            if (!declared.isNullOrEmpty()) return declared
            lockfiles.entries.firstOrNull { files.exists(ProjectFiles.join(dir, it.key)) }?.let { return it.value }
        }
        return "npm"
    }

    private companion object {
        val lockfiles = linkedMapOf(
            "package-lock.json" to "npm",
            "pnpm-lock.yaml" to "pnpm",
            "yarn.lock" to "yarn",
            "bun.lock" to "bun",
            "bun.lockb" to "bun",
        )
    }
}
