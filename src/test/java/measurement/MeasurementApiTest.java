/*
 * Tests MeasurementApi's suspend-style methods by calling them from Java with a Continuation that
 * fails if resumed, so every result has to come back inline. The framework MeasurementManager is
 * replaced by ShadowMeasurementManager: its registrations list records each request handed over,
 * and failWith makes later calls throw. TaskExecutor is checked to run inline in mode 0 and on
 * another thread otherwise.
 */
package measurement;

import static org.junit.Assert.*;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import shadows.ShadowMeasurementManager;

@RunWith(RobolectricTestRunner.class)
public class MeasurementApiTest {
    /**
     * Continuation passed as the last argument of each suspend method; its empty context gives it
     * no dispatcher.
     */
    static final class Caller implements Continuation<Object> {
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        public void resumeWith(Object result) {
            fail("answered inline, so never resumed");
        }
    }

    final MeasurementApi api = new MeasurementApi(RuntimeEnvironment.getApplication());
    /**
     * The shadow of the manager the api holds, used to read registrations and inject failures.
     */
    final ShadowMeasurementManager service = Shadow.extract(api.manager);
    final Uri uri = Uri.parse("https://ads.example/r");
    final Uri site = Uri.parse("https://shop.example");

    @Test
    public void getStatusReturnsTheStatus() {
        assertEquals(1, api.getStatus(new Caller()));
    }

    @Test
    public void registrationsCompleteWithUnitAndErrorsReachTheCaller() {
        // Getting Unit back directly means the call completed without suspending.
        assertSame(Unit.INSTANCE, api.registerSource(uri, null, new Caller()));
        assertSame(Unit.INSTANCE, api.registerTrigger(uri, new Caller()));
        // registerSource records its uri with the null input event as a pair; registerTrigger
        // records the uri alone.
        assertEquals(Arrays.asList(Arrays.asList(uri, null), uri), service.registrations);
        service.failWith(new IllegalStateException("down"));
        // The injected failure is thrown straight to the Java caller, not passed to resumeWith.
        Exception e = assertThrows(IllegalStateException.class, () -> api.registerTrigger(uri, new Caller()));
        assertEquals("down", e.getMessage());
    }

    @Test
    public void webRegistrationsHandOverTheFrameworkRequests() {
        List<Uri> uris = Arrays.asList(uri);
        // Each request wrapper is turned into the framework request it matches before it is handed
        // over.
        assertSame(Unit.INSTANCE, api.registerWebSource(new WebSourceRequest(uris, site), new Caller()));
        assertSame(Unit.INSTANCE, api.registerWebTrigger(new WebTriggerRequest(uris, site), new Caller()));
        assertSame(Unit.INSTANCE, api.registerWebTriggerRequest(new TriggerRegistration(uri, site), new Caller()));
        WebSourceRegistrationRequest source = (WebSourceRegistrationRequest) service.registrations.get(0);
        assertEquals(uri, source.getSourceParams().get(0).getRegistrationUri());
        assertEquals(site, source.getTopOriginUri());
        // Entries 1 and 2 come from registerWebTrigger and registerWebTriggerRequest; both carry
        // the site as destination.
        for (Object trigger : service.registrations.subList(1, 3)) {
            assertEquals(uri, ((WebTriggerRegistrationRequest) trigger).getTriggerParams().get(0).getRegistrationUri());
            assertEquals(site, ((WebTriggerRegistrationRequest) trigger).getDestination());
        }
    }

    @Test
    public void taskExecutorRunsInlineInModeZeroElseOnTheSharedExecutor() throws Exception {
        FutureTask<Thread> inline = new FutureTask<>(Thread::currentThread);
        new TaskExecutor(0).execute(inline);
        // The inline run has already finished, so a zero timeout is enough.
        assertSame(Thread.currentThread(), inline.get(0, TimeUnit.SECONDS));
        FutureTask<Thread> shared = new FutureTask<>(Thread::currentThread);
        new TaskExecutor(1).execute(shared);
        // Gives the shared executor's thread time to start.
        assertNotSame(Thread.currentThread(), shared.get(5, TimeUnit.SECONDS));
    }
}
