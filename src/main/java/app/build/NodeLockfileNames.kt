package app.build

/** Lockfiles whose mere presence decides which lockfile governs a Node package. */
object NodeLockfileNames {
    fun names(): Collection<String> =
        listOf("package-lock.json", "npm-shrinkwrap.json", "pnpm-lock.yaml", "yarn.lock", "bun.lock", "bun.lockb")
}
