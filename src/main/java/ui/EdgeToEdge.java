/*
 * The three flags lay the content out full screen and under the navigation bar but do not hide the
 * bars.
 */
package ui;

import android.view.View;
import android.view.Window;

public final class EdgeToEdge {
    // Lays the content out behind the status and navigation bars.
    public static void enable(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
