package app.build

import com.altatix.compiler.save.SaveOutcome
import kotlin.time.Duration

interface SaveableItem {
    val id: String
    val title: String
    /**
     * How long the item may run before the save goes on without it.
     */
    val timeout: Duration
    suspend fun save(file: ActionFile, text: String): SaveOutcome
}
