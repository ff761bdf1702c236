/*
 * Declares the JNI entry points of the wg-go library. The library is loaded in the static
 * initializer, which runs when the class is first used. wgTurnOn takes an interface name and a tun
 * descriptor and returns an int. The other per-tunnel methods take an int handle.
 */
package com.quavanor.vpn_plugin.wg;

public final class WireGuardJNI {
    static {
        System.loadLibrary("wg-go");
    }

    public static final native int wgTurnOn(String ifName, int tunFd);
    public static final native void wgTurnOff(int handle);
    public static final native long wgSetConfig(int handle, String config);
    public static final native String wgGetConfig(int handle);
    public static final native int wgGetSocketV4(int handle);
    public static final native int wgGetSocketV6(int handle);
    public static final native void wgDisableSomeRoamingForBrokenMobileSemantics(int handle);
    public static final native void wgBumpSockets(int handle);
    public static final native void wgEnableInterferenceDetection(int handle, boolean enable);
    /**
     * Fills the caller's array with statistics rather than returning them.
     */
    public static final native void wgGetStats(int handle, long[] out);
    /**
     * Registers the callback that receives native log lines.
     */
    public static final native void wgSetLogger(LoggerCallback logger);
    public static final native String wgVersion();
}
