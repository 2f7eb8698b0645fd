/*
 * Wraps an opened GitRepository so that the current revision is HEAD's commit id, or null when
 * HEAD does not resolve; closing the wrapper closes the repository.
 */
package app.build

import java.nio.file.Path

/** Opens git repositories through [GitRepository]. */
class GitProjectResolver : ProjectResolver {
    override fun open(root: Path, dir: String): ProjectResolver.Repository? {
        val repository = GitRepository.open(root, dir) ?: return null
        return object : ProjectResolver.Repository {
            override fun currentRevision(): String? = repository.resolve("HEAD")?.id

            override fun close() = repository.close()
        }
    }
}
