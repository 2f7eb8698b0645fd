/*
 * Lints a notebook as a suspending call whose Object result is either the response or the
 * suspended marker.
 */
package app.build;

import com.altatix.client.request.NotebookLintRequest;
import com.altatix.client.response.NotebookLintResponse;

import kotlin.coroutines.Continuation;

public interface NotebookLintService {
    Object lint(final NotebookLintRequest req, final Continuation<? super NotebookLintResponse> continuation);
}
