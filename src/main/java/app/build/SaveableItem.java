package app.build;

import com.altatix.compiler.save.SaveOutcome;

import kotlin.coroutines.Continuation;

public interface SaveableItem {
    String getId();
    String getTitle();
    /**
     * The value is a long, and this interface does not fix its unit.
     */
    long lastModified();
    Object save(final ActionFile caller, final String input, final Continuation<? super SaveOutcome> continuation);
}
