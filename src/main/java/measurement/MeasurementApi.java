package measurement;

import await.PendingResult;

import callbacks.ResultCallback;

import core.UnitValue;

import markers.SuspendState;

import permissions.PermissionCallback;

import receivers.ValueWrapper;

import support.SuspendSupport;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.view.InputEvent;

/**
 * Adapts MeasurementManager's callback calls to suspending results. Each call returns either
 * COROUTINE_SUSPENDED or an already completed value.
 */
public final class MeasurementApi {

    public final MeasurementManager manager;

    public MeasurementApi(Context context) {
        // getSystemService can return null where the measurement service is absent, and then every
        // call below fails on manager.
        Object systemService = context.getSystemService(MeasurementManager.class);
        this.manager = (MeasurementManager) systemService;
    }

    public Object getStatus(ResultCallback callback) {
        PendingResult result = new PendingResult(1, SuspendSupport.intercept(callback));
        // prepare runs before the manager call so the result is ready to accept the callback even
        // if it fires straight away.
        result.prepare();
        // Mode 0 delivers the outcome on whatever thread the manager calls back on, with no extra
        // hop.
        manager.getMeasurementApiStatus(new TaskExecutor(0), new ValueWrapper(result));
        return result.getResult();
    }

    public Object registerSource(Uri uri, InputEvent inputEvent, ResultCallback callback) {
        PendingResult result = new PendingResult(1, SuspendSupport.intercept(callback));
        result.prepare();
        manager.registerSource(uri, inputEvent, new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        // A suspended marker is passed through unchanged, and any completed value is replaced by
        // Unit.
        if (outcome == SuspendState.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return UnitValue.INSTANCE;
    }

    public Object registerWebSource(WebSourceRequest request, ResultCallback callback) {
        PendingResult result = new PendingResult(1, SuspendSupport.intercept(callback));
        result.prepare();
        PermissionCallback.registerWebSource();
        throw null;
    }

    public Object registerTrigger(Uri uri, ResultCallback callback) {
        PendingResult result = new PendingResult(1, SuspendSupport.intercept(callback));
        result.prepare();
        manager.registerTrigger(uri, new TaskExecutor(0), new ValueWrapper(result));
        Object outcome = result.getResult();
        if (outcome == SuspendState.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return UnitValue.INSTANCE;
    }

    public Object registerWebTrigger(WebTriggerRequest request, ResultCallback callback) {
        PendingResult result = new PendingResult(1, SuspendSupport.intercept(callback));
        result.prepare();
        PermissionCallback.registerWebTrigger();
        throw null;
    }

    public Object registerWebTriggerRequest(TriggerRegistration registration, ResultCallback callback) {
        PendingResult result = new PendingResult(1, SuspendSupport.intercept(callback));
        result.prepare();
        PermissionCallback.registerWebTriggerRequest();
        throw null;
    }
}
