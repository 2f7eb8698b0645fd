/*
 * Stores each build measure as one row keyed by build root, unit and id, split into a summary
 * column and a steps column. saveMeasure upserts both columns and then trims that root and unit
 * back to the newest rows, all inside one database.write block. listMeasures decodes only the
 * summary, listTaskRuns decodes only the steps, and getMeasure joins the two back into one
 * response. Every query orders rows newest first by start time, with id breaking ties, which is
 * the same order the trim uses.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.client.response.BuildTaskRunResponse
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** Number of most recent measures kept per build root and build unit. */
private const val history: Int = 100

/**
 * SQLite-backed [BuildMeasureStore].
 *
 * Measure summaries are stored without their steps; a measure's steps are stored on their own as a
 * JSON array, so listing measures never reads (or parses) them. Only the most recent [history]
 * measures are kept per `(buildRootPath, buildUnitPath)`.
 */
public class SqliteBuildMeasureStore(
    private val database: SqliteDatabase
) : BuildMeasureStore {
    override fun saveMeasure(
        buildRootPath: String,
        measure: BuildMeasureResponse
    ) {
        database.write {
            // An upsert, so saving a row that matches an existing one on the table's key
            // overwrites it instead of failing.
            MeasuresTable.upsert { statement ->
                statement[MeasuresTable.rootColumn] = buildRootPath
                statement[unitColumn] = measure.unit
                statement[idColumn] = measure.id
                statement[startedAtColumn] = measure.startedAt
                // The summary is stored with an empty step list; getMeasure is the only reader
                // that puts the steps back.
                statement[valueColumn] = Json.write(measure.copy(steps = emptyList()))
                statement[stepsColumn] = Json.write(measure.steps)
            }
            // These ids are in newest-first order. With history at 100 and 103 rows, drop(history)
            // leaves the 3 oldest ids, and those are deleted.
            val ids = MeasuresTable.select(MeasuresTable.idColumn)
                .where { (MeasuresTable.rootColumn eq buildRootPath) and (MeasuresTable.unitColumn eq measure.unit) }
                .orderBy(MeasuresTable.startedAtColumn to SortOrder.DESC, MeasuresTable.idColumn to SortOrder.DESC)
                .map { it[MeasuresTable.idColumn] }
            // Drop everything past the newest measures
            val stale = ids.drop(history)
            // No delete is issued when nothing is past the limit, so the IN list is never empty.
            when {
                stale.isNotEmpty() ->
                    MeasuresTable.deleteWhere {
                        ((MeasuresTable.rootColumn eq buildRootPath) and (MeasuresTable.unitColumn eq measure.unit)) and
                            (MeasuresTable.idColumn inList stale)
                    }
            }
        }
    }

    override fun listMeasures(
        buildRootPath: String,
        buildUnitPath: String
    ): List<BuildMeasureResponse> =
        database.read {
            // Only the summary column is read, so each measure comes back with the empty step list
            // it was stored with.
            MeasuresTable.select(MeasuresTable.valueColumn)
                .where { (MeasuresTable.rootColumn eq buildRootPath) and (MeasuresTable.unitColumn eq buildUnitPath) }
                .orderBy(MeasuresTable.startedAtColumn to SortOrder.DESC, MeasuresTable.idColumn to SortOrder.DESC)
                .map { Json.mapper.readValue(it[MeasuresTable.valueColumn], BuildMeasureResponse::class.java) }
        }

    override fun listTaskRuns(
        buildRootPath: String,
        buildUnitPath: String,
        taskPath: String
    ): List<BuildTaskRunResponse> =
        database.read {
            MeasuresTable
                .select(MeasuresTable.idColumn, MeasuresTable.startedAtColumn, MeasuresTable.stepsColumn)
                .where { (MeasuresTable.rootColumn eq buildRootPath) and (MeasuresTable.unitColumn eq buildUnitPath) }
                .orderBy(MeasuresTable.startedAtColumn to SortOrder.DESC, MeasuresTable.idColumn to SortOrder.DESC)
                .map { row ->
                    val steps =
                        Json.mapper.readValue(row[MeasuresTable.stepsColumn], Array<BuildStepResponse>::class.java)
                    // Yields one entry per measure even when no step has that name; find then
                    // passes null. Names must match exactly, and the first match wins.
                    BuildMeasureStore.createTaskRun(
                        row[MeasuresTable.idColumn],
                        row[MeasuresTable.startedAtColumn],
                        steps.find { step -> step.name == taskPath }
                    )
                }
        }

    override fun getMeasure(
        buildRootPath: String,
        buildUnitPath: String,
        measureId: String
    ): BuildMeasureResponse? =
        database.read {
            // Yields null when no row has that id under the given root and unit.
            MeasuresTable
                .selectAll()
                .where {
                    ((MeasuresTable.rootColumn eq buildRootPath) and (MeasuresTable.unitColumn eq buildUnitPath)) and
                        (MeasuresTable.idColumn eq measureId)
                }.firstOrNull()
                ?.let { row ->
                    // Copy the response summary with the full steps reassembled from their column
                    val measure =
                        Json.mapper.readValue(row[MeasuresTable.valueColumn], BuildMeasureResponse::class.java)
                    val steps =
                        Json.mapper.readValue(row[MeasuresTable.stepsColumn], Array<BuildStepResponse>::class.java)
                    measure.copy(steps = steps.toList())
                }
        }

    /**
     * Only defers to BuildMeasureStore's own close; nothing here closes database.
     */
    override fun close() {
        super.close()
    }
}
