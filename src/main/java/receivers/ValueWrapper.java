/*
 * Bridges a framework callback to a suspended coroutine.
 */
package receivers;

import android.os.OutcomeReceiver;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

/** Resumes a continuation with a framework outcome: the result, or the error as a failure. */
public final class ValueWrapper<R> implements OutcomeReceiver<R, Exception> {
    public final Continuation<? super R> continuation;

    public ValueWrapper(Continuation<? super R> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onResult(R result) {
        // A success goes to resumeWith as the raw value, which Kotlin's Result reads as success;
        // an error is wrapped by createFailure, so the coroutine throws it on resume.
        continuation.resumeWith(result);
    }

    @Override
    public void onError(Exception error) {
        continuation.resumeWith(ResultKt.createFailure(error));
    }
}
