/*
 * Declares asynchronous build operations on a project path: status queries, builds, problem lists,
 * metrics, measures and tasks. Each operation takes a Kotlin Continuation last and returns Object,
 * which is either the finished response or the coroutine suspended marker. Current compiler
 * statuses are published separately as a StateFlow, so they can be observed without issuing a
 * query. The static helper fills in the force flag when a caller leaves it out.
 */
package app.build;

import com.altatix.client.response.BuildMeasureResponse;
import com.altatix.client.response.BuildMetricsResponse;
import com.altatix.client.response.BuildTaskResponse;
import com.altatix.client.response.CompilerStatusResponse;
import com.altatix.client.response.ProblemsResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

public interface BuildService extends AutoCloseable {
    /**
     * As a StateFlow, it always holds a latest list, which a new collector receives at once.
     */
    StateFlow<List<CompilerStatusResponse>> statusFlow();

    Object getStatus(Path path, List<String> args, Continuation<? super CompilerStatusResponse> continuation);

    Object build(Path path, List<String> args, List<String> extraArgs, boolean force, Continuation<? super CompilerStatusResponse> continuation);

    // Applies the default value of "force" for the bits set in mask.
    static Object build(BuildService service, Path path, List args, List extraArgs, boolean force, Continuation continuation, int mask, Object handler) {
        // A non-null handler marks a super call, which is rejected before mask is read.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: build");
        }
        // Bit 8 stands for the fourth argument, force: mask 8 builds with force false even if true
        // was passed, while mask 0 passes force through unchanged.
        if ((mask & 8) != 0) {
            force = false;
        }
        return service.build(path, args, extraArgs, force, continuation);
    }

    Object fetchStatus(Path path, String name, Continuation<? super CompilerStatusResponse> continuation);

    Object checkStatus(Path path, List<String> args, Continuation<? super CompilerStatusResponse> continuation);

    Object problems(Path path, Continuation<? super ProblemsResponse> continuation);

    Object metrics(Path path, String unitName, Continuation<? super BuildMetricsResponse> continuation);

    Object measure(Path path, String unitName, String measureName, Continuation<? super BuildMeasureResponse> continuation);

    Object runTask(Path path, String unitName, String taskName, String argument, Continuation<? super BuildTaskResponse> continuation);
}
