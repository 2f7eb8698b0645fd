package app.build

import com.altatix.client.Json
import tools.jackson.core.JsonToken

/** Positions in JSON text. */
object JsonPositions {
    /** The 1-based line of the property at [path] (object keys from the root), or null when absent or not JSON. */
    fun lineOf(text: String, path: List<String>): Int? = runCatching {
        Json.mapper.createParser(text).use { parser ->
            // The key each open container was opened under; null for the root and array items.
            val open = ArrayList<String?>()
            var name: String? = null
            var token = parser.nextToken()
            while (token != null) {
                when (token) {
                    JsonToken.PROPERTY_NAME -> {
                        name = parser.currentName()
                        if (open.drop(1) + name == path) return@runCatching parser.currentTokenLocation().lineNr
                    }
                    JsonToken.START_OBJECT, JsonToken.START_ARRAY -> { open += name; name = null }
                    JsonToken.END_OBJECT, JsonToken.END_ARRAY -> open.removeLastOrNull()
                    else -> name = null
                }
                token = parser.nextToken()
            }
            null
        }
    }.getOrNull()
}
