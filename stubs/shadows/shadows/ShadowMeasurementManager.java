// Stands in for the AdServices measurement service, which Robolectric's MeasurementManager cannot reach.
package shadows;

import android.adservices.measurement.MeasurementManager;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;
import android.os.OutcomeReceiver;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeasurementManager.class)
public class ShadowMeasurementManager {
    public final List<Object> registrations = new ArrayList<>();
    private Exception error;

    public void failWith(Exception error) {
        this.error = error;
    }

    @Implementation
    protected void getMeasurementApiStatus(Executor executor, OutcomeReceiver<Integer, Exception> receiver) {
        // This always answers enabled, whatever the device, whereas the real service can report
        // the API as disabled.
        answer(executor, receiver, MeasurementManager.MEASUREMENT_API_STATE_ENABLED);
    }

    @Implementation
    protected void registerSource(Uri uri, InputEvent inputEvent, Executor executor, OutcomeReceiver<Object, Exception> receiver) {
        register(Arrays.asList(uri, inputEvent), executor, receiver);
    }

    @Implementation
    protected void registerTrigger(Uri uri, Executor executor, OutcomeReceiver<Object, Exception> receiver) {
        register(uri, executor, receiver);
    }

    @Implementation
    protected void registerWebSource(WebSourceRegistrationRequest request, Executor executor, OutcomeReceiver<Object, Exception> receiver) {
        register(request, executor, receiver);
    }

    @Implementation
    protected void registerWebTrigger(WebTriggerRegistrationRequest request, Executor executor, OutcomeReceiver<Object, Exception> receiver) {
        register(request, executor, receiver);
    }

    private void register(Object given, Executor executor, OutcomeReceiver receiver) {
        if (error == null) {
            registrations.add(given);
        }
        // A null executor or receiver throws here, where Android's register methods accept both as
        // null.
        answer(executor, receiver, new Object());
    }

    private void answer(Executor executor, OutcomeReceiver receiver, Object result) {
        executor.execute(() -> {
            if (error != null) {
                receiver.onError(error);
            } else {
                receiver.onResult(result);
            }
        });
    }
}
