/*
 * Exercises the upload scheduling pieces against a real SQLiteEventStore. It covers
 * ConnectivityCheckRunnable, which drops events with too many attempts and then uploads or
 * reschedules, EventUploadTask in its several constructor forms, SchedulerConfig backoff, and the
 * JobConstraint order. Each uploader gets a scheduler lambda that records backend name, attempt
 * and force as one string, a clock fixed at 5000 ms, and a backend that counts payloads and
 * answers with the status held in answer.
 */
package scheduling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import backend.BackendResult;
import backend.BackendStatus;
import components.ComponentFactory;
import components.ComponentSpec;
import components.Dependency;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import jobs.JobPriority;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.SQLiteEventStore;
import transport.DeliveryContext;
import uploader.Uploader;
import values.NamedValuesBuilder;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The context every run uses; its backend name cct matches the row inserted into
     * transport_contexts.
     */
    private final DeliveryContext context = new DeliveryContext("cct");
    private final List<String> scheduled = new ArrayList<>();
    private int sent;
    private int callbacks;
    private BackendStatus answer;

    private Uploader uploader(String name, int... attempts) {
        SQLiteEventStore store = new SQLiteEventStore(app, name);
        // The backend's 1000 is the delay added to the 5000 ms clock when next_request_ms is
        // recorded.
        Uploader uploader = new Uploader(app, store, (c, attempt, force) -> scheduled.add(c.backendName + attempt + force), store, () -> 5000L, (c, payloads) -> {
            payloads.forEach(p -> sent++);
            return new BackendResult(answer, 1000);
        });
        // The one context row gets id 1, which every inserted event refers to.
        if (attempts.length > 0) {
            store.getDatabase().execSQL("INSERT INTO transport_contexts (backend_name) VALUES ('cct')");
        }
        for (int attempt : attempts) {
            // Each event starts with the given attempt count and a one-byte payload.
            store.getDatabase().execSQL("INSERT INTO events (context_id, num_attempts, payload) VALUES (1, ?, x'00')", new Object[]{attempt});
        }
        return uploader;
    }

    private String query(Uploader uploader, String sql) {
        return DatabaseUtils.stringForQuery(((SQLiteEventStore) uploader.eventStore).getDatabase(), sql, null);
    }

    private void run(Uploader uploader, int attempt) {
        // Runs synchronously; the callback counter shows that the runnable always reports back.
        new ConnectivityCheckRunnable(uploader, context, attempt, () -> callbacks++).run();
    }

    @Test
    public void attemptCleansThenUploadsOrDefers() {
        Uploader uploader = uploader("e.db", 16, 3);
        answer = BackendStatus.FATAL_ERROR;
        // The 16-attempt event is dropped unsent, so only one payload goes out; a fatal answer
        // then deletes it and nothing is rescheduled.
        run(uploader, 2);
        assertEquals(1, sent);
        assertEquals("0", query(uploader, "SELECT count(*) FROM events"));
        assertEquals(List.of(), scheduled);

        // With no active network nothing is sent, and attempt 2 is rescheduled as 3 without force.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        run(uploader, 2);
        assertEquals(List.of("cct3false"), scheduled);
        assertEquals(1, sent);
        assertEquals(2, callbacks);
    }

    @Test
    public void guardFailureReschedulesWithTheNextAttempt() {
        // A directory path cannot be opened as a database, so the guard fails and attempt 4 is
        // rescheduled as 5.
        run(uploader(app.getCacheDir().getPath()), 4);
        assertEquals(List.of("cct5false"), scheduled);
        assertEquals(1, callbacks);
    }

    @Test
    public void answersAreRecorded() {
        Uploader uploader = uploader("e.db", 15, 3);
        answer = BackendStatus.TRANSIENT_ERROR;
        // The 15-attempt event is dropped too; the transient error raises the other event from 3
        // to 4 and reschedules attempt 3.
        run(uploader, 2);
        assertEquals("4", query(uploader, "SELECT group_concat(num_attempts) FROM events"));
        assertEquals(List.of("cct3false"), scheduled);

        ((SQLiteEventStore) uploader.eventStore).getDatabase().execSQL("INSERT INTO events (context_id, payload) VALUES (1, x'00')");
        // An OK answer for id 2 deletes that event.
        new EventUploadTask(uploader, new BackendResult(BackendStatus.OK, 1000), List.of(2L), context, 2).execute();
        assertEquals("3", query(uploader, "SELECT _id FROM events"));
        // 5000 from the clock plus the result's 1000.
        assertEquals("6000", query(uploader, "SELECT next_request_ms FROM transport_contexts WHERE backend_name = 'cct'"));
        // With an event still pending, the task schedules attempt 1 with force.
        assertEquals(List.of("cct3false", "cct1true"), scheduled);
    }

    @Test
    public void componentBuilder() {
        // A null entry among the interfaces is rejected with this message.
        assertEquals("Null interface", assertThrows(NullPointerException.class, () -> new EventUploadTask(String.class, new Class<?>[]{Runnable.class, null})).getMessage());
        EventUploadTask builder = new EventUploadTask(String.class, new Class<?>[]{Runnable.class});
        // A dependency on a type the builder already provides is refused.
        assertThrows(IllegalArgumentException.class, () -> builder.addInterface(new Dependency(Runnable.class)));
        builder.addInterface(new Dependency(Integer.class));
        // build needs the events factory set first.
        assertThrows(IllegalStateException.class, builder::build);
        builder.events = new ComponentFactory() {};
        ComponentSpec spec = builder.build();
        // Added after build, so the spec keeps its single dependency.
        builder.addInterface(new Dependency(Long.class));
        assertEquals(Set.of(String.class, Runnable.class), spec.providedTypes);
        assertEquals(1, spec.dependencies.size());
    }

    @Test
    public void namedValues() {
        NamedValuesBuilder values = new NamedValuesBuilder();
        values.names.addAll(List.of("a", "b"));
        values.firstValues.addAll(List.of(1.0, 2.0));
        values.secondValues.add(3.0);
        // The builder's lists become arrays in the task's fields; the int array is zero-filled to
        // the number of names.
        EventUploadTask task = new EventUploadTask(values);
        assertArrayEquals(new String[]{"a", "b"}, (String[]) task.host);
        assertArrayEquals(new double[]{1, 2}, (double[]) task.source, 0);
        assertArrayEquals(new double[]{3}, (double[]) task.events, 0);
        assertArrayEquals(new int[2], (int[]) task.transportContext);
    }

    @Test
    public void backoffDelay() {
        HashMap<JobPriority, ConfigValue> values = new HashMap<>();
        values.put(JobPriority.DEFAULT, new ConfigValue(1000, 100000));
        values.put(JobPriority.VERY_LOW, new ConfigValue(1000, 8000));
        SchedulerConfig config = new SchedulerConfig(() -> 5000L, values);
        assertEquals(10905, config.backoffDelay(JobPriority.DEFAULT, 5000, 3));
        // Time 55000 against the 5000 ms clock returns the remaining 50000.
        assertEquals(50000, config.backoffDelay(JobPriority.DEFAULT, 55000, 1));
        // The VERY_LOW entry caps the delay at its 8000 maximum.
        assertEquals(8000, config.backoffDelay(JobPriority.VERY_LOW, 5000, 3));
    }

    @Test
    public void alarmRunnableAndConstraints() {
        AlarmRunnable.INSTANCE.run();
        // Pins the declaration order of the constraints.
        assertArrayEquals(new JobConstraint[]{JobConstraint.NETWORK_UNMETERED, JobConstraint.DEVICE_IDLE, JobConstraint.DEVICE_CHARGING}, JobConstraint.values());
    }
}
