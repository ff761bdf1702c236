// Stands for the transport runtime's alarm receiver, of which only the static field a is read.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
