package app.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * Single entry point that writes to logcat and, when enabled, to
 * app_flutter/quavanor.log. Has five levels (debug, info, warning, error, verbose);
 * every line reads:
 *
 *   HH:mm:ss.SSS [level] tag/caller | message
 *
 * Logcat is unconditional. The file sink is gated by the `log_file_sink_enabled`
 * SharedPreferences flag and is off by default.
 */
public abstract class Logger {

    /**
     * The file lives at <data dir>/app_flutter/quavanor.log, next to the app's files directory rather
     * than inside it.
     */
    private static final String LOG_FILE_NAME = "quavanor.log";
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public static volatile Context appContext;

    // Single FileWriter, opened on the first file write and reused under writeLock.
    public static final Object writeLock = new Object();
    /**
     * Guarded by writeLock. It is opened lazily in append mode on the first enabled write and then
     * kept open.
     */
    public static FileWriter logWriter;

    // Flush at most once per FLUSH_INTERVAL_MS instead of after every write.
    public static final long FLUSH_INTERVAL_MS = 2000;
    /**
     * Zero makes the first write after opening flush at once, because elapsedRealtime is far past
     * 2000 ms.
     */
    public static long lastFlushMillis = 0;

    // Severity routes to the corresponding android.util.Log level. Same file format
    // regardless.
    public static void debug(String tag, String msg) { log("debug", tag, msg, null); }
    public static void info(String tag, String msg) { log("info", tag, msg, null); }
    public static void warning(String tag, String msg) { log("warning", tag, msg, null); }
    public static void error(String tag, String msg, Throwable e) { log("error", tag, msg, e); }

    /**
     * Builds the caller label `tag/file:line` from stack frame 2, or `tag:?`
     * when the stack is shorter.
     */
    public static void log(String level, String tag, String msg, Throwable err) {
        // Frame 0 is log itself and frame 1 the level method, so frame 2 is the caller. Calling
        // log from a different depth shifts the file:line shown.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StackTraceElement caller = stack.length > 2 ? stack[2] : null;
        String callerLabel;
        if (caller == null) {
            callerLabel = tag + ":?";
        } else {
            // getFileName is null for frames without source info, so the label then reads
            // "tag/?:line".
            String fileName = caller.getFileName() != null ? caller.getFileName() : "?";
            callerLabel = tag + "/" + fileName + ":" + caller.getLineNumber();
        }
        write(level, tag, callerLabel, msg, err);
    }

    // Caller passes a precomputed `tag/file:line` label. The logcat tag gets the
    // "vpnapp/" prefix; the file column uses the caller label.
    public static void write(String level, String tag, String callerLabel, String msg, Throwable err) {
        String androidTag = "vpnapp/" + tag;
        String line = formatLine(level, callerLabel, msg);
        switch (level) {
            case "debug":   android.util.Log.d(androidTag, line);                                       break;
            case "info":    android.util.Log.i(androidTag, line);                                       break;
            case "warning": android.util.Log.w(androidTag, line);                                       break;
            // Only the error level passes the throwable to logcat, so its stack trace appears
            // there.
            case "error":   if (err != null) android.util.Log.e(androidTag, line, err); else android.util.Log.e(androidTag, line); break;
            case "verbose": android.util.Log.v(androidTag, line);                                       break;
            // Unknown levels go to logcat as debug but keep their own name in the line.
            default:        android.util.Log.d(androidTag, line); break;
        }

        // Preferences are read on every call, so toggling the flag affects the next line without a
        // restart.
        Context context = appContext;
        boolean enabled = context != null
                && context.getSharedPreferences("edux_prefs", Context.MODE_PRIVATE)
                              .getBoolean("log_file_sink_enabled", false);
        if (!enabled) return;

        try {
            Context fileContext = appContext;
            // getFilesDir() is <data dir>/files, so its parent plus "app_flutter" gives the target
            // folder.
            File logFile = fileContext == null ? null : new File(
                    new File(fileContext.getFilesDir().getParentFile(), "app_flutter"),
                    LOG_FILE_NAME);
            if (logFile == null) return;

            File parent = logFile.getParentFile();
            // The mkdirs result is ignored; a failure surfaces when the FileWriter opens and is
            // swallowed below.
            if (parent != null) parent.mkdirs();

            String fileLine = formatLine(level, callerLabel, msg);
            // The offset points just past the first "| ". The timestamp and level hold no '|', so
            // this is the message start unless the label contains one.
            String continuation = StringsKt.repeat(" ", fileLine.indexOf('|', 0) + 2);
            synchronized (writeLock) {
                if (logWriter == null) {
                    logWriter = new FileWriter(logFile, true);
                    lastFlushMillis = 0;
                }
                logWriter.write(fileLine + "\n");
                if (err != null) logWriter.write(continuation + "err: " + err + "\n");

                long now = android.os.SystemClock.elapsedRealtime();
                // Lines written within 2000 ms of the last flush stay buffered until a later write
                // crosses the interval.
                if (now - lastFlushMillis >= FLUSH_INTERVAL_MS) {
                    logWriter.flush();
                    lastFlushMillis = now;
                }
            }
        } catch (Exception ignored) {
            // File logging failures are ignored.
        }
    }

    public static String formatLine(String level, String callerLabel, String msg) {
        String ts;
        // SimpleDateFormat is not thread-safe, so threads take turns with the shared one.
        synchronized (timeFormat) {
            ts = timeFormat.format(new Date());
        }
        // A label over 24 characters keeps its last 21 behind "...". For example, a 30-character
        // label loses its first 9 characters and stays 24 wide.
        String lvlCol = StringsKt.padEnd("[" + level + "]", 9, ' ');
        String labelCol = callerLabel.length() <= 24
                ? StringsKt.padEnd(callerLabel, 24, ' ')
                : "..." + callerLabel.substring(callerLabel.length() - 21);
        return ts + " " + lvlCol + " " + labelCol + " | " + msg;
    }

    /**
     * Writes a wg-go log line under the `wg-go` tag. Severity 0..3 maps to
     * debug, info, warning and error; anything else is logged as verbose.
     */
    public static void wgLog(int severity, String message) {
        String level;
        switch (severity) {
            case 0: level = "debug";   break;
            case 1: level = "info";    break;
            case 2: level = "warning"; break;
            case 3: level = "error";   break;
            default: level = "verbose"; break;
        }
        // The fixed "wg-go" label skips the stack lookup. The logcat tag becomes "vpnapp/wg-go".
        write(level, "wg-go", "wg-go", message, null);
    }

}
