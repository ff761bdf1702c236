/*
 * Runs one job, chosen by kind, on the VpnService given at construction. Kind 0 starts a tunnel:
 * it tears down any live one, reads the cached JSON config, prepares or cleans up the fakeip
 * session, establishes the TUN, converts the config to wg-go text, turns wg-go on and broadcasts
 * CONNECTING. The other kinds shut the tunnel down, report stats, refresh the fetched config,
 * broadcast CONNECTED or DISCONNECTED, or write the live wg-go config to a file. All kinds share
 * the service's tunnelHandle, its tunInterface and the static tunnelRunning flag.
 */
package app.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import app.json.WgConfigUtils;

import com.quavanor.vpn_plugin.VpnService;
import com.quavanor.vpn_plugin.fakeip.FakeIpNative;
import com.quavanor.vpn_plugin.wg.WireGuardJNI;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONObject;

import state.ConnectionStateBroadcaster;

public final class VpnTask implements Runnable {
    public final int kind;
    public final VpnService service;
    public VpnTask(VpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                VpnService service = this.service;
                // Any sign of a live tunnel (a handle other than -1, a stored TUN or the running
                // flag) triggers a teardown with false first, so the start proceeds from a
                // torn-down state.
                if (service.tunnelHandle != -1 || service.tunInterface != null || VpnService.tunnelRunning) {
                    Logger.info("vpn", "start while active — tearing down tunnel for restart");
                    service.shutdownTunnel(false);
                }
                try {
                    JSONObject config = WgConfigUtils.cachedConfig;
                    if (config == null) {
                        // setConf must have cached a config first; if it hasn't, the catch block
                        // logs the error and shuts down.
                        throw new Exception("Cannot start VPN: No configuration has been set. Call setConf first.");
                    }

                    // Read isGlobal from config (JSON boolean)
                    boolean isGlobal = config.optBoolean("is_global_proxy", false);
                    // fakeip filtering is the inverse of global proxy. A missing key counts as not
                    // global, so fakeip is used.
                    boolean isFiltered = !isGlobal;

                    Logger.info("vpn", "starting policy global=" + isGlobal + " fakeip=" + isFiltered);

                    // step 1 — fakeip: prepare the session before the TUN exists
                    // step 2 — build and establish TUN
                    int wgTunFd = -1;
                    if (isFiltered) {
                        // The fakeip session is prepared before the TUN exists, and the fd it
                        // returns is kept for step 4. Global mode cleans up any leftover fakeip
                        // session instead.
                        wgTunFd = service.prepareFakeIp(config);
                    } else {
                        FakeIpNative.cleanupSession();
                    }
                    // The session name and MTU 1280 are fixed. configureTunnel then fills the
                    // builder from the config and the filtering choice.
                    VpnService.Builder builder = service.new Builder().setSession("ClawLink").setMtu(1280);

                    service.configureTunnel(builder, config, isFiltered);

                    ParcelFileDescriptor tun = builder.establish();
                    // A null descriptor becomes an exception, so the catch path runs the shutdown.
                    if (tun == null) {
                        throw new Exception("Failed to establish VPN: tunFd is null");
                    }

                    // The TUN is stored at once, so if a later step fails, the next start's active
                    // check still sees it.
                    service.tunInterface = tun;

                    // step 3 — generate wg config content
                    String wgConf = WgConfigUtils.mergeConfig(config);
                    if (wgConf == null) {
                        throw new Exception("Failed to map config to WG format");
                    }
                    VpnService.logSetConfig(wgConf);

                    // step 4 — pick the fd handed to wg-go
                    int wgFd;
                    // In fakeip mode the real TUN fd goes to the fakeip bridge and wg-go reads the
                    // prepared fd. In global mode wg-go reads the TUN fd directly.
                    if (isFiltered) {
                        if (!FakeIpNative.INSTANCE.attachTunAndStart(tun.getFd())) {
                            throw new IllegalStateException("fakeip startBridge failed");
                        }
                        wgFd = wgTunFd;  // fd returned by prepareFakeIp
                    } else {
                        wgFd = tun.getFd();  // raw TUN fd
                    }

                    // step 5 — call wg-go
                    synchronized (WgConfigUtils.readLock) {
                        // wgTurnOn runs under readLock, the same lock the default kind holds
                        // around wgGetConfig, so the two native calls never run at the same time.
                        service.tunnelHandle = WireGuardJNI.wgTurnOn(wgConf, wgFd);
                    }
                    // A negative handle signals failure. It is still stored on the service when
                    // the catch path calls shutdownTunnel.
                    if (service.tunnelHandle < 0) {
                        throw new Exception("wgTurnOn failed (handle=" + service.tunnelHandle + ")");
                    }
                    service.protectSockets(service.tunnelHandle);
                    Logger.info("vpn", "VPN started handle=" + service.tunnelHandle + " wgTunFd=" + wgFd + " fakeip=" + isFiltered);

                    String address = config.optString("WgAddress");
                    service.fetchConfig(address);

                    // step 6 — report CONNECTING
                    VpnService.tunnelRunning = true;
                    // tunnelRunning is set only after every earlier step succeeds. CONNECTED is
                    // broadcast separately, by kind 5.
                    ConnectionStateBroadcaster.broadcast(ConnectionState.CONNECTING);

                } catch (Exception e) {
                    Logger.error("vpn", "Error starting VPN: " + e.getMessage(), e);
                    // Any failure in the steps above is logged with its exception, and shutdown
                    // runs with true, unlike the false used for the restart teardown.
                    service.shutdownTunnel(true);
                }

                return;
            }
            case 1: {
                this.service.shutdownTunnel(true);
                return;
            }
            case 2: {
                this.service.reportStats();
                return;
            }
            case 3: {
                VpnService service = this.service;
                // This refreshes only while a handle exists. optString returns "" for a missing
                // key, so the address is null only when no config is cached, and that also becomes
                // "".
                if (service.tunnelHandle != -1) {
                    String address = null;
                    JSONObject config = WgConfigUtils.cachedConfig;
                    if (config != null) {
                        address = config.optString("WgAddress");
                    }
                    service.fetchConfig(address == null ? "" : address);
                }
                return;
            }
            case 4: {
                this.service.shutdownTunnel(false);
                return;
            }
            case 5: {
                VpnService service = this.service;
                ConnectionStateBroadcaster.broadcast(ConnectionState.CONNECTED);
                Handler statsHandler = service.statsHandler;
                // Removing before posting leaves at most one pending protectTask, timed 1000 ms
                // after the latest CONNECTED report.
                statsHandler.removeCallbacks(service.protectTask);
                statsHandler.postDelayed(service.protectTask, 1000L);
                return;
            }
            case 6: {
                VpnService service = this.service;
                // DISCONNECTED is broadcast before shutdownTunnel runs.
                ConnectionStateBroadcaster.broadcast(ConnectionState.DISCONNECTED);
                service.shutdownTunnel(true);
                return;
            }
            default: {
                VpnService service = this.service;
                JSONObject config = WgConfigUtils.cachedConfig;
                String address = config != null ? config.optString("WgAddress") : null;
                // Unlike kind 3, fetchConfig runs even when there is no tunnel handle.
                service.fetchConfig(address == null ? "" : address);
                if (service.tunnelHandle != -1) {
                    // Persist the live wg-go config to files/wg_getconfig.txt
                    try {
                        int handle = service.tunnelHandle;
                        String liveConfig;
                        synchronized (WgConfigUtils.readLock) {
                            liveConfig = WireGuardJNI.wgGetConfig(handle);
                        }
                        JSONObject currentConfig = WgConfigUtils.cachedConfig;
                        String currentAddress = currentConfig != null ? currentConfig.optString("WgAddress") : null;
                        // The address falls back to "" when no config is cached.
                        String text = WgConfigUtils.formatLiveConfig(liveConfig, currentAddress == null ? "" : currentAddress);
                        // MODE_PRIVATE replaces any earlier file rather than appending.
                        // try-with-resources closes the writer, which flushes its 8192-character
                        // buffer.
                        FileOutputStream stream = service.openFileOutput("wg_getconfig.txt", Context.MODE_PRIVATE);
                        Charset charset = kotlin.text.Charsets.UTF_8;
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, charset), 8192)) {
                            writer.write(text);
                        }
                        Logger.info("vpn", "wrote files/wg_getconfig.txt (" + text.length() + " chars)");
                    } catch (Throwable e) {
                        // Any failure, native or I/O, is only logged as a warning, and the tunnel
                        // is left as it is.
                        Logger.warning("vpn", "persistLiveConfig: " + e.getMessage());
                    }
                }
                return;
            }
        }
    }
}
