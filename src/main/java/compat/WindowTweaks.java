/*
 * Reads the window's attributes, sets short-edges cutout mode and writes them back; nothing
 * changes until setAttributes runs.
 */
package compat;

import android.view.Window;
import android.view.WindowManager;

public final class WindowTweaks {
    // Lets the content reach into the display cutout (API 28 and up).
    public static void apply(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
