/*
 * Callback interface through which the native wg-go library passes log lines, each with an int
 * level and a message.
 */
package com.quavanor.vpn_plugin.wg;

public interface LoggerCallback {
    void onLog(int level, String msg);
}
