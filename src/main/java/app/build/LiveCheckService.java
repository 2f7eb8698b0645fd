/*
 * Serves live checking of files through suspending calls, each taking a Kotlin Continuation and
 * returning Object, either the response or the suspended marker. Checks, lists of fixes and single
 * fixes are answered per request. Problems found arrive on a separate Flow instead. Closing a file
 * also suspends.
 */
package app.build;

import com.altatix.client.request.LiveCheckRequest;
import com.altatix.client.request.LiveFixRequest;
import com.altatix.client.request.LiveFixesRequest;
import com.altatix.client.response.LiveCheckResponse;
import com.altatix.client.response.LiveFixedResponse;
import com.altatix.client.response.LiveFixesResponse;
import com.altatix.client.response.LiveProblemsResponse;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface LiveCheckService {
    Object liveCheck(final LiveCheckRequest req, final Continuation<? super LiveCheckResponse> continuation);
    /**
     * Returned without suspending, so callers collect this Flow to receive problem responses as
     * they come.
     */
    Flow<LiveProblemsResponse> liveProblems();
    Object liveFixes(final LiveFixesRequest req, final Continuation<? super LiveFixesResponse> continuation);
    Object liveFix(final LiveFixRequest req, final Continuation<? super LiveFixedResponse> continuation);
    /**
     * Completes with Unit, so closing a file gives no response of its own.
     */
    Object closeFile(final String file, final Continuation<? super Unit> continuation);
}
