/*
 * Puts a service in the foreground under notification id 1, with the manifest's declared types
 * instead of types listed in code.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    // Foreground with the service types the manifest declares (API 29 and up).
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
