package app.build

import com.altatix.client.Json

/** Which package manager a JavaScript folder uses: its `packageManager` field, else its lock file. */
object PackageManagerInfo {
    private val lockFiles = listOf("pnpm-lock.yaml" to "pnpm", "yarn.lock" to "yarn", "bun.lock" to "bun", "bun.lockb" to "bun", "package-lock.json" to "npm")

    /** `npm`, `pnpm`, `yarn` or `bun`; [dir]'s own declaration or lock file first, then the folders above it. */
    fun command(dir: String, files: ProjectFiles): String {
        for (d in files.ancestors(dir)) {
            val declared = files.readText(ProjectFiles.join(d, "package.json"))
                ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
                ?.path("packageManager")?.takeIf { it.isString }?.asString()?.substringBefore('@')
            if (declared in setOf("npm", "pnpm", "yarn", "bun")) return declared!!
            lockFiles.firstOrNull { files.exists(ProjectFiles.join(d, it.first)) }?.let { return it.second }
        }
        return "npm"
    }

    /** How to get the package manager [command] picks, when Node.js alone does not bring it. */
    fun installHint(dir: String, files: ProjectFiles): String? = when (command(dir, files)) {
        "pnpm" -> "npm install -g pnpm"
        "yarn" -> "npm install -g yarn"
        "bun" -> "npm install -g bun"
        else -> null
    }
}
