/*
 * One instance, created when the class loads. Its Delegate's cached pool starts threads as tasks
 * arrive, reuses idle ones and has no upper limit.
 */
package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The process-wide task runner; its delegate holds the shared background executor. */
public final class TaskRunner {
    private static final TaskRunner INSTANCE = new TaskRunner();

    public final Delegate delegate = new Delegate();

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    public static final class Delegate {
        public final Executor executor = Executors.newCachedThreadPool();
    }
}
