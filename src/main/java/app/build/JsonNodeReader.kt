package app.build

import tools.jackson.databind.JsonNode

/** Null-safe field readers for a Jackson [JsonNode]. Each returns null when the field is missing or not
 * the expected type; [getString] also returns null for an empty string. */
object JsonNodeReader {
    /**
     * An empty string counts as missing, so callers can supply a default with ?:.
     */
    fun getString(node: JsonNode, key: String): String? =
        node.get(key)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotEmpty() }

    /**
     * A non-integral number such as 1.5 yields null rather than a truncated value.
     */
    fun getLong(node: JsonNode, key: String): Long? =
        node.get(key)?.takeIf { it.isIntegralNumber }?.longValue()

    fun getDouble(node: JsonNode, key: String): Double? =
        node.get(key)?.takeIf { it.isNumber }?.doubleValue()

    fun getBoolean(node: JsonNode, key: String): Boolean? =
        node.get(key)?.takeIf { it.isBoolean }?.booleanValue()
}
