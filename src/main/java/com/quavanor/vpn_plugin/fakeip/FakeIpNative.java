/*
 * Runs a native split-routing bridge through static state shared by every caller. The usual order
 * is: readRulesFile supplies rules text, prepareSplitSession loads the libraries and creates a
 * bridge descriptor, attachTunAndStart joins a tun descriptor to it, and cleanupSession tears it
 * down. The state is kept in volatile statics. bridgeFd is -1 unless a prepare has succeeded, and
 * bridgeActive is true only after a start succeeds. Each failure path logs and returns -1 or false
 * instead of throwing.
 */
package com.quavanor.vpn_plugin.fakeip;

import app.vpn.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class FakeIpNative {

    public static final FakeIpNative INSTANCE = new FakeIpNative();

    /**
     * Set only when both libraries loaded and nativeAvailable returned true; a false value means
     * the next call tries loading again.
     */
    public static volatile boolean libraryLoaded;
    public static volatile boolean bridgeActive;
    public static volatile int bridgeFd = -1;

    private static final native void nativeInit();

    private static final native boolean nativeLoadRulesStr(String rulesText);

    private static final native void nativeSetGlobalMode(boolean global);

    private static final native void nativeSetDnsFakeIpForProxied(boolean enable);

    private static final native int nativeCreateBridge();

    private static final native void nativeStartBridge(int tunFd);

    private static final native void nativeCleanup();

    private static final native boolean nativeAvailable();

    /**
     * Returns the whole file as UTF-8 text. A missing or non-regular file, or any read error,
     * gives null.
     */
    public static String readRulesFile(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                Logger.warning("fakeip", "gfwlist file missing: " + path);
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {
                return TextStreamsKt.readText(reader);
            }
        } catch (Throwable error) {
            Logger.warning("fakeip", "readRulesFile: " + error.getMessage());
            return null;
        }
    }

    public final boolean loadNativeLibraries() {
        // A fast check with no lock; the second check inside the lock stops two threads from both
        // loading.
        if (libraryLoaded) {
            return true;
        }
        synchronized (this) {
            if (!libraryLoaded) {
                try {
                    try {
                        // The base library loads before the JNI library, which depends on it. A
                        // load error is logged here and rethrown, so the outer catch logs it again
                        // and returns false.
                        System.loadLibrary("fakeip");
                    } catch (Throwable loadError) {
                        Logger.error("fakeip", "loadLibrary(fakeip): " + loadError.getMessage(), loadError);
                        throw loadError;
                    }
                    System.loadLibrary("fakeip_jni");
                    // Loading can succeed while the symbols are still missing, so readiness comes
                    // from the native probe.
                    libraryLoaded = nativeAvailable();
                    if (!libraryLoaded) {
                        Logger.error("fakeip", "libfakeip symbols unavailable after load", null);
                    } else {
                        Logger.info("fakeip", "native libraries ready");
                    }
                    return libraryLoaded;
                } catch (Throwable error) {
                    Logger.error("fakeip", "load failed: " + error.getMessage(), error);
                    return false;
                }
            }
        }
        return true;
    }

    public final int prepareSplitSession(String gfwlistText) {
        if (!loadNativeLibraries()) {
            return -1;
        } else {
            // Any earlier session is torn down first, so each prepare starts from a fresh native
            // state.
            cleanupSession();

            try {
                nativeInit();
                // These mode settings are made before the rules load: fake-IP DNS is turned on for
                // proxied names, and global mode is turned off.
                nativeSetDnsFakeIpForProxied(true);
                nativeSetGlobalMode(false);
                // A rules load failure is only a warning; the bridge is still created without
                // rules.
                if (!nativeLoadRulesStr(gfwlistText)) {
                    Logger.warning("fakeip", "loadRulesStr failed (empty or parse error)");
                }

                int fd = nativeCreateBridge();
                // A negative descriptor means failure, so native state is freed and bridgeFd stays
                // -1. This keeps attachTunAndStart from starting.
                if (fd < 0) {
                    Logger.error("fakeip", "createBridge failed", null);
                    nativeCleanup();
                    return -1;
                }

                bridgeFd = fd;
                Logger.info("fakeip", "prepare ok bridgeFd=" + fd + " rules=" + gfwlistText.length() + " chars global=false");
                return fd;
            } catch (Throwable error) {
                Logger.error("fakeip", "prepareSplitSession failed: " + error.getMessage(), error);
                cleanupSession();
                return -1;
            }
        }
    }

    public final boolean attachTunAndStart(int tunFd) {
        // bridgeFd is -1 unless a prepare succeeded and no cleanup has run since, so this checks
        // the call order.
        if (loadNativeLibraries() && bridgeFd >= 0) {
            try {
                nativeStartBridge(tunFd);
                bridgeActive = true;
                Logger.info("fakeip", "bridge started tunFd=" + tunFd + " bridgeFd=" + bridgeFd);
                return true;
            } catch (Throwable error) {
                Logger.error("fakeip", "attachTunAndStart failed: " + error.getMessage(), error);
                // A failed start clears the session, so the caller must prepare again before
                // retrying.
                cleanupSession();
                return false;
            }
        } else {
            Logger.error("fakeip", "attachTunAndStart: not prepared", null);
            return false;
        }
    }

    public static void cleanupSession() {
        // The descriptor is reset first, so even the early path below leaves the session marked as
        // not prepared.
        bridgeFd = -1;
        if (!libraryLoaded) {
            bridgeActive = false;
        } else {
            try {
                try {
                    nativeCleanup();
                } catch (Throwable ignored) {
                    // errors from the native cleanup are not reported
                }
                // The message is logged only when a started bridge was torn down, not after a
                // prepare with no start.
                if (bridgeActive) {
                    Logger.info("fakeip", "session cleaned up");
                }
            } catch (Throwable error) {
                Logger.warning("fakeip", "cleanup: " + error.getMessage());
            } finally {
                // Both fields are reset whatever the native call did, so later calls see no
                // session.
                bridgeActive = false;
                bridgeFd = -1;
            }
        }
    }
}
