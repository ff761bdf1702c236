package measurement;

import java.util.concurrent.Executor;

import tasks.TaskRunner;

/**
 * Executor whose mode picks the thread: 0 runs the task inline, any other value forwards it to
 * TaskRunner's shared executor.
 */
public final class TaskExecutor implements Executor {
    public final int mode;

    public TaskExecutor(int mode) {
        this.mode = mode;
    }

    // Mode 0 runs the task on the calling thread, any other mode hands it to the shared executor
    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                runnable.run();
                return;
            default:
                TaskRunner.getInstance().delegate.executor.execute(runnable);
                return;
        }
    }

}
