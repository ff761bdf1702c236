/*
 * Exposes Android MeasurementManager calls as coroutine-style suspending methods. Each method
 * wraps the caller's continuation in a cancellable continuation, hands the manager a TaskExecutor
 * that runs callbacks on the delivering thread plus a ValueWrapper given that continuation, then
 * returns either the suspension marker or the finished value.
 */
package measurement;

import kotlinx.coroutines.CancellableContinuationImpl;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import receivers.ValueWrapper;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.view.InputEvent;

public final class MeasurementApi {

    /**
     * Obtained once from the context in the constructor and shared by every call.
     */
    public final MeasurementManager manager;

    public MeasurementApi(Context context) {
        this.manager = context.getSystemService(MeasurementManager.class);
    }

    public Object getStatus(Continuation callback) {
        CancellableContinuationImpl result = new CancellableContinuationImpl(IntrinsicsKt.intercepted(callback), 1);
        // initCancellability runs before the manager call so the result is ready to accept the callback even
        // if it fires straight away.
        result.initCancellability();
        // TaskExecutor mode 0 runs the manager's callback directly on whatever thread delivers it,
        // with no thread hop.
        manager.getMeasurementApiStatus(new TaskExecutor(0), new ValueWrapper(result));
        // Gives the status value if the callback has already resumed the continuation, otherwise
        // COROUTINE_SUSPENDED so the caller suspends until it does.
        return result.getResult();
    }

    /**
     * Registers an attribution source for the URI with the given input event and completes with
     * Unit; the callback's own value is not passed back.
     */
    public Object registerSource(Uri uri, InputEvent inputEvent, Continuation callback) {
        CancellableContinuationImpl result = new CancellableContinuationImpl(IntrinsicsKt.intercepted(callback), 1);
        result.initCancellability();
        manager.registerSource(uri, inputEvent, new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        // When the callback already fired, getResult holds its value and Unit is returned in its
        // place; only the suspension marker is forwarded.
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    public Object registerWebSource(WebSourceRequest request, Continuation callback) {
        CancellableContinuationImpl result = new CancellableContinuationImpl(IntrinsicsKt.intercepted(callback), 1);
        result.initCancellability();
        // The wrapper request is converted to the platform request type before the call.
        manager.registerWebSource(request.toRequest(), new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    public Object registerTrigger(Uri uri, Continuation callback) {
        CancellableContinuationImpl result = new CancellableContinuationImpl(IntrinsicsKt.intercepted(callback), 1);
        result.initCancellability();
        manager.registerTrigger(uri, new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    public Object registerWebTrigger(WebTriggerRequest request, Continuation callback) {
        CancellableContinuationImpl result = new CancellableContinuationImpl(IntrinsicsKt.intercepted(callback), 1);
        result.initCancellability();
        manager.registerWebTrigger(request.toRequest(), new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }

    /**
     * Goes through the same manager method as registerWebTrigger, differing only in which wrapper
     * supplies the platform request.
     */
    public Object registerWebTriggerRequest(TriggerRegistration registration, Continuation callback) {
        CancellableContinuationImpl result = new CancellableContinuationImpl(IntrinsicsKt.intercepted(callback), 1);
        result.initCancellability();
        manager.registerWebTrigger(registration.toRequest(), new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        return Unit.INSTANCE;
    }
}
