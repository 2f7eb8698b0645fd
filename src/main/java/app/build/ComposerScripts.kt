package app.build

import com.altatix.projectmodel.php.ComposerManifest

/** The scripts of a composer.json that a user runs by name, and how to run one. */
object ComposerScripts {
    /**
     * The scripts in file order, without Composer's event hooks (`post-install-cmd`,
     * `pre-autoload-dump`, ...), which Composer runs itself around its own commands.
     */
    fun listed(scripts: List<ComposerManifest.ComposerScript>): List<ComposerManifest.ComposerScript> =
        scripts.filterNot { it.name.startsWith("pre-") || it.name.startsWith("post-") }

    fun runCommand(name: String): List<String> = listOf("composer", "run-script", name)
}
