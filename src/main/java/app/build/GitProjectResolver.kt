package app.build

import java.nio.file.Path
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** Opens git repositories with JGit. */
class GitProjectResolver : ProjectResolver {
    override fun open(root: Path, dir: String): ProjectResolver.Repository? {
        val builder = FileRepositoryBuilder().findGitDir(root.resolve(dir).toFile())
        if (builder.gitDir == null) return null
        val repository = builder.setMustExist(true).build()
        return object : ProjectResolver.Repository {
            override fun currentRevision(): String? = repository.resolve(Constants.HEAD)?.name

            override fun close() = repository.close()
        }
    }
}
