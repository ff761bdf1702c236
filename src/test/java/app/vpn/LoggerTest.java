/*
 * Checks Logger's line layout, the logcat priority chosen for each level name and each WireGuard
 * severity, and the optional file sink, which a shared preference switches on.
 */
package app.vpn;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test public void lineFormat() {
        String line = Logger.formatLine("info", "tag/A.java:7", "hi");
        // Timestamp HH:MM:SS.mmm, the bracketed level padded to 10 characters, the source padded
        // to 24, then " | " and the message.
        assertTrue(line.matches("(\\d\\d:){2}\\d\\d\\.\\d{3} \\[info\\]    tag/A\\.java:7 {12} \\| hi"));
        String cut = Logger.formatLine("warning", "abcdefghi" + "x".repeat(21), "m");
        // substring(13) skips the timestamp and its space. A 30-character source is cut to "..."
        // plus its last 21 characters, which keeps the 24-character width.
        assertEquals("[warning] ..." + "x".repeat(21) + " | m", cut.substring(13));
    }

    @Test public void logcatPriorities() {
        for (String level : new String[]{"debug", "info", "warning", "error", "verbose", "odd"}) {
            Logger.write(level, "t", "t", "m", null);
        }
        for (int severity = 0; severity < 5; severity++) Logger.wgLog(severity, "w");
        String types = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) types += item.tag.startsWith("vpnapp/") ? item.type : "";
        // Log priorities: debug 3, info 4, warning 5, error 6, verbose 2, and an unknown level
        // falls back to 3. wgLog severities 0 to 4 map to 3, 4, 5, 6, 2.
        assertEquals("34562334562", types);
    }

    @Test public void fileSink() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        // Points Logger at the test app and drops any open writer, so the sink's state is decided
        // anew.
        Logger.appContext = context;
        Logger.logWriter = null;
        File file = new File(context.getFilesDir().getParentFile(), "app_flutter/quavanor.log");
        Logger.info("t", "off");
        // No file is written while the preference is unset.
        assertFalse(file.exists());
        context.getSharedPreferences("edux_prefs", 0).edit().putBoolean("log_file_sink_enabled", true).commit();
        SystemClock.setCurrentTimeMillis(5000);
        RuntimeException e = new RuntimeException("x");
        Logger.error("t", "boom", e);
        List<String> lines = Files.readAllLines(file.toPath());
        // The exception goes on a continuation line, indented to the column where the message
        // starts (two characters past the "|") and prefixed "err: ".
        assertEquals(" ".repeat(lines.get(0).indexOf("| boom") + 2) + "err: " + e, lines.get(1));
        // Logcat gets the same throwable on the second entry for the tag, after the earlier "off"
        // line.
        assertSame(e, ShadowLog.getLogsForTag("vpnapp/t").get(1).throwable);
    }
}
