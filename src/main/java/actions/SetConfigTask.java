/*
 * Parses the JSON string and merges it into the shared cache first. It then pushes the merged
 * result to the native tunnel only when a handle exists. Every failure is logged, never thrown.
 */
package actions;

import app.json.WgConfigUtils;
import app.vpn.Logger;

import com.quavanor.vpn_plugin.VpnService;
import com.quavanor.vpn_plugin.wg.WireGuardJNI;

import org.json.JSONObject;

/**
 * Merges a config from setConf into WgConfigUtils.cachedConfig. A running tunnel gets it at once;
 * otherwise the next start uses it.
 */
public final class SetConfigTask implements Runnable {
    public final int kind;
    public final VpnService service;
    public final String config;
    public SetConfigTask(int kind, VpnService service, String config) {
        this.kind = kind;
        this.service = service;
        this.config = config;
    }

    @Override
    public final void run() {
        try {
            // The merge comes before the handle check, so the config is kept even with no tunnel;
            // JSON that won't parse throws before anything is merged.
            String uapi = WgConfigUtils.mergeConfig(new JSONObject(config));
            int handle = service.tunnelHandle;
            // -1 marks that no tunnel is open.
            if (handle == -1) {
                Logger.info("vpn", "setConf: no tunnel, config kept for the next start");
                return;
            }
            // The address comes from the merged cache, so one set by an earlier setConf still
            // applies when this config lacks it.
            uapi = WgConfigUtils.injectTunIp(uapi, WgConfigUtils.cachedConfig.optString("WgAddress"));
            VpnService.logSetConfig(uapi);
            long result;
            synchronized (WgConfigUtils.readLock) {
                // Held under readLock so this native call never overlaps other code that holds the
                // same lock.
                result = WireGuardJNI.wgSetConfig(handle, uapi);
            }
            Logger.info("vpn", "wgSetConfig result=" + result);
        } catch (Exception e) {
            Logger.error("vpn", "setConf failed: " + e.getMessage(), e);
        }
    }
}
