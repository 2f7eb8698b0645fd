/*
 * Answers structure queries for a path and its arguments: the full structure, trees, dependency
 * trees by scope, structure for a unit and target, sync history and refreshes. Each query suspends
 * via a Kotlin Continuation and returns Object, either the response or the suspended marker.
 * Change notices come separately through a Flow. Only refreshStructure takes a force flag.
 */
package app.build;

import com.altatix.client.response.DependencyTreeResponse;
import com.altatix.client.response.ServerSyncHistoryResponse;
import com.altatix.client.response.StructureResponse;
import com.altatix.client.response.StructureTreeResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface StructureService {
    Object structure(Path path, List<String> args, Continuation<? super StructureResponse> continuation);

    Object structureTree(Path path, List<String> args, String unitName, Continuation<? super StructureTreeResponse> continuation);

    Object dependencyTree(Path path, List<String> args, String unitName, String scope, Continuation<? super DependencyTreeResponse> continuation);

    /**
     * Emits Unit, so each item only signals that a change happened and carries no data; callers
     * have to query again to see what changed.
     */
    Flow<Unit> changes();

    Object structureAt(Path path, List<String> args, String unitName, Continuation<? super StructureResponse> continuation);

    /**
     * Completes with a whole list of history entries rather than a single response.
     */
    Object syncHistory(Path path, List<String> args, Continuation<? super List<ServerSyncHistoryResponse>> continuation);

    Object refreshStructure(Path path, List<String> args, String unitName, String target, boolean force, Continuation<? super StructureResponse> continuation);

    Object structureFor(Path path, List<String> args, String unitName, String target, Continuation<? super StructureResponse> continuation);
}
