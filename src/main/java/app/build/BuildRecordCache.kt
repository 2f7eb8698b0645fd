/*
 * Holds build records in memory, grouped by root and then by record name; roots with nothing
 * stored load as an empty map.
 */
package app.build

import com.altatix.compiler.store.BuildRecord
import java.util.concurrent.ConcurrentHashMap

class BuildRecordCache : BuildRecordStore {
    private val records = ConcurrentHashMap<String, Map<String, BuildRecord>>()

    override fun loadRecords(root: String): Map<String, BuildRecord> = records[root] ?: emptyMap()

    override fun storeRecord(root: String, name: String, record: BuildRecord) {
        // Each store builds a new map, and a new record replaces any earlier one with the same
        // name.
        records.merge(root, mapOf(name to record), ::mergeMaps)
    }

    private fun mergeMaps(
        map: Map<String, BuildRecord>,
        map1: Map<String, BuildRecord>
    ): Map<String, BuildRecord> = map + map1
}
