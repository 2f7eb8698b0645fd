/*
 * Declares suspending environment operations, each on a root and a list of files: reading,
 * choosing, fixing, running and setting a level. Each one takes its own request object and a
 * Kotlin Continuation, and returns Object, either the response or the suspended marker. Fixing and
 * running complete with a RunResponse, while the others complete with an EnvironmentResponse.
 * Setting a level also takes a DocumentSaver. The static helper supplies the refresh flag when a
 * caller omits it.
 */
package app.build;

import com.altatix.client.request.EnvironmentChoiceRequest;
import com.altatix.client.request.EnvironmentFixRequest;
import com.altatix.client.request.EnvironmentLevelRequest;
import com.altatix.client.request.EnvironmentProjectRequest;
import com.altatix.client.request.EnvironmentRunRequest;
import com.altatix.client.response.EnvironmentResponse;
import com.altatix.client.response.RunResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

public interface EnvironmentService extends AutoCloseable {
    Object environment(Path root, List<String> files, EnvironmentProjectRequest req, boolean refresh, Continuation<? super EnvironmentResponse> continuation);

    // Applies the default value of "refresh" for the bits set in mask.
    static Object environment(EnvironmentService target, Path root, List files, EnvironmentProjectRequest req, boolean refresh, Continuation continuation, int mask, Object handler) {
        // Super calls through the helper are refused with an exception before mask is looked at.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: environment");
        }
        // Bit 8 stands for the omitted refresh: mask 8 runs with refresh false whatever was
        // passed, while other bits leave it as given.
        if ((mask & 8) != 0) {
            refresh = false;
        }
        return target.environment(root, files, req, refresh, continuation);
    }

    Object chooseEnvironment(Path root, List<String> files, EnvironmentChoiceRequest req, Continuation<? super EnvironmentResponse> continuation);

    Object fixEnvironment(Path root, List<String> files, EnvironmentFixRequest req, Continuation<? super RunResponse> continuation);

    Object runEnvironment(Path root, List<String> files, EnvironmentRunRequest req, Continuation<? super RunResponse> continuation);

    Object setLevel(Path root, List<String> files, EnvironmentLevelRequest req, DocumentSaver saver, Continuation<? super EnvironmentResponse> continuation);
}
