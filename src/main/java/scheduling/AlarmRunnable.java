/*
 * Shared runnable, INSTANCE, whose run does no work beyond reading a static field of the
 * datatransport alarm scheduler's receiver class.
 */
package scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class AlarmRunnable implements Runnable {
    public static final AlarmRunnable INSTANCE = new AlarmRunnable();

    @Override
    public final void run() {
        // Only reads the receiver's static field
        int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
    }
}
