/*
 * Turns WireGuard peer settings held as JSON into the newline-separated key=value text sent to the
 * tunnel backend, and rewrites or masks such text. mergeConfig overlays new JSON keys on
 * cachedConfig under writeLock, stores the merged object and passes it to mapToWgConfig, which
 * logs a masked copy and emits the lines. injectTunIp converts 64-character hex keys to Base64 and
 * adds a tun_ip line, while redactUapi and formatLiveConfig mask private and preshared keys for
 * output.
 */
package app.json;

import app.vpn.Logger;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import android.util.Base64;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WgConfigUtils {
    /**
     * Last merged JSON config, replaced as a whole object by mergeConfig; volatile so other
     * threads see the newest reference without taking the lock.
     */
    public static volatile JSONObject cachedConfig;
    public static final Object readLock = new Object();
    /**
     * Held by mergeConfig across the read, merge, store and mapping of cachedConfig, so two merges
     * cannot both start from the same old object and lose each other's keys.
     */
    public static final Object writeLock = new Object();

    public static String injectTunIp(String uapi, String tunIp) {
        StringBuilder sb = new StringBuilder();
        List<String> lines = StringsKt.split(uapi, new String[]{"\n"}, false, 0);
        String encoded = null;
        boolean tunIpAdded = false;
        boolean hasPrivateKey = false;
        for (String line : lines) {
            if (line.length() == 0) {
                sb.append('\n');
            } else {
                int separator = line.indexOf('=', 0);
                // Lines with no '=', or with '=' as their first character, have no key and pass
                // through as they are.
                if (separator <= 0) {
                    sb.append(line);
                    sb.append('\n');
                } else {
                    String key = line.substring(0, separator);
                    String value = line.substring(separator + 1);
                    if (key.equals("preshared_key") || key.equals("public_key") || key.equals("private_key")) {
                        if (key.equals("private_key")) {
                            hasPrivateKey = true;
                        }
                        // Hex keys of 64 characters are rewritten as Base64
                        String hex = StringsKt.trim(value).toString();
                        // Each pair of hex digits fills one of 32 bytes; if any pair fails to
                        // parse, encoded falls back to null and the original line is kept. Values
                        // of any other length are never converted.
                        if (hex.length() == 64) {
                            try {
                                byte[] bytes = new byte[32];
                                for (int index = 0; index < 32; index++) {
                                    String pair = hex.substring(index * 2, (index * 2) + 2);
                                    CharsKt.checkRadix(16);
                                    bytes[index] = (byte) Integer.parseInt(pair, 16);
                                }
                                encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            } catch (Exception e) {
                                encoded = null;
                            }
                        }
                        if (encoded == null) {
                            sb.append(line);
                            sb.append('\n');
                        } else {
                            sb.append(key);
                            sb.append('=');
                            sb.append(encoded);
                            sb.append('\n');
                        }
                        if (key.equals("private_key") && tunIp.length() > 0 && !tunIpAdded) {
                            sb.append("tun_ip=");
                            sb.append(tunIp);
                            sb.append('\n');
                            tunIpAdded = true;
                        }
                    } else {
                        sb.append(line);
                        sb.append('\n');
                        if (!tunIpAdded && tunIp.length() > 0 && hasPrivateKey && key.equals("listen_port")) {
                            sb.append("tun_ip=");
                            sb.append(tunIp);
                            sb.append('\n');
                            tunIpAdded = true;
                        }
                    }
                    // Reset for every keyed line so a Base64 value from one key line cannot be
                    // written for a later one.
                    encoded = null;
                }
            }
        }
        if (tunIp.length() > 0 && !tunIpAdded) {
            sb.append("tun_ip=");
            sb.append(tunIp);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Builds the UAPI text for one peer, first logging a copy in which every secret-named key
     * shows *** instead of its value. Each field is read from alternative key names in a fixed
     * order, and routes for all IPv4 and IPv6 traffic plus a 15-second keepalive are always added.
     * Exceptions while building the text are logged and give null; those raised earlier, while
     * copying values for the log, reach the caller.
     */
    public static String mapToWgConfig(JSONObject config) throws JSONException {
        JSONObject redacted = new JSONObject();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean secret = false;
            if (key != null) {
                switch (key) {
                    case "PresharedKey":
                    case "sk":
                    case "psk":
                    case "spk":
                    case "tun":
                    case "PrivateKey":
                    case "preshared_key":
                    case "private_key":
                        secret = true;
                        break;
                    default:
                        break;
                }
            }
            if (secret) {
                redacted.put(key, "***");
            } else {
                redacted.put(key, config.get(key));
            }
        }
        String redactedText = redacted.toString();
        Logger.debug("wg", "Receive WireGuard Config is : ".concat(redactedText));
        // optString with a fallback returns the fallback when the first key is absent, so here the
        // snake_case names win over the capitalized ones.
        String nodeId = config.optString("node_id", config.optString("NodeId"));
        String location = config.optString("loc", config.optString("NodeLocation"));
        String endpoint = config.optString("endpoint", config.optString("RemoteV4"));
        String obfuscationCode = config.optString("obfuscation_code");
        // The three key names are tried in turn; an empty string at a step, whether the key is
        // absent or blank, moves on, and the fixed default applies only when all three are empty.
        if (obfuscationCode.length() == 0) {
            obfuscationCode = config.optString("obf");
            if (obfuscationCode.length() == 0) {
                obfuscationCode = config.optString("ObfuscationCode");
                if (obfuscationCode.length() == 0) {
                    obfuscationCode = "sample-obfs";
                }
            }
        }
        Logger.info("wg", "Current Endpoint Selected: " + endpoint + " obf=" + obfuscationCode);
        try {
            StringBuilder sb = new StringBuilder();
            // Unlike the lookups above, the capitalized key wins here, and PublicKeyOfRemote wins
            // over PublicKey; a key missing under both names leaves an empty value after '='.
            sb.append("private_key=" + config.optString("PrivateKey", config.optString("private_key")));
            sb.append('\n');
            sb.append("listen_port=0");
            sb.append('\n');
            sb.append("obfuscation_code=" + obfuscationCode);
            sb.append('\n');
            sb.append("replace_peers=true");
            sb.append('\n');
            sb.append("public_key=" + config.optString("PublicKeyOfRemote", config.optString("PublicKey")));
            sb.append('\n');
            sb.append("preshared_key=" + config.optString("PresharedKey", config.optString("preshared_key")));
            sb.append('\n');
            sb.append("endpoint=" + endpoint);
            sb.append('\n');
            
            // Optional port hopping range
            int portMin = config.optInt("port_min", config.optInt("endpoint_port_min", 0));
            int portMax = config.optInt("port_max", config.optInt("endpoint_port_max", 0));
            int portHopInterval = config.optInt("hop_interval", config.optInt("endpoint_port_hop_interval", 0));
            // Written only for a valid range: portMin 1000 and portMax 2000 emit
            // endpoint_port_max=2000 then endpoint_port_min=1000, while portMin 0 or portMax below
            // portMin writes neither line and the hop interval is dropped too.
            if (portMin > 0 && portMax >= portMin) {
                sb.append("endpoint_port_max=" + portMax);
                sb.append('\n');
                sb.append("endpoint_port_min=" + portMin);
                sb.append('\n');
                if (portHopInterval > 0) {
                    sb.append("endpoint_port_hop_interval=" + portHopInterval);
                    sb.append('\n');
                }
                Logger.info("wg", "Port hop range=" + portMin + "-" + portMax + " hop=" + portHopInterval);
            }
            
            sb.append("allowed_ip=0.0.0.0/0");
            sb.append('\n');
            sb.append("allowed_ip=::/0");
            sb.append('\n');
            sb.append("persistent_keepalive_interval=15");
            sb.append('\n');
            return sb.toString();
        } catch (Exception e) {
            Logger.error("wg", "mapToWgConfig failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Replaces the values of private_key and preshared_key lines with *** and copies every other
     * line, public_key included, unchanged and in order.
     */
    public static String redactUapi(String uapi) {
        StringBuilder sb = new StringBuilder();
        List<String> lines = StringsKt.split(uapi, new String[]{"\n"}, false, 0);
        for (String line : lines) {
            if (line.length() == 0) {
                sb.append('\n');
            } else {
                int separator = line.indexOf('=', 0);
                if (separator <= 0) {
                    sb.append(line);
                    sb.append('\n');
                } else {
                    String key = line.substring(0, separator);
                    if (key.equals("private_key") || key.equals("preshared_key")) {
                        sb.append(key);
                        sb.append("=***\n");
                    } else {
                        sb.append(line);
                        sb.append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * The live wg-go config for files/wg_getconfig.txt: an address line, then the UAPI text with
     * its secret keys masked.
     */
    public static String formatLiveConfig(String liveConfig, String address) {
        return "address=" + address + "\n" + redactUapi(liveConfig);
    }

    /**
     * Overlays newJson on the cached config, new keys replacing old ones of the same name, then
     * maps the result. Example: cached {endpoint:a, PrivateKey:k} merged with {endpoint:b} gives
     * {endpoint:b, PrivateKey:k}. The copy is shallow, so nested JSON values stay shared with both
     * inputs.
     */
    public static String mergeConfig(JSONObject newJson) {
        try {
            String mapped;
            synchronized (writeLock) {
                JSONObject previous = cachedConfig;
                JSONObject merged = new JSONObject();
                if (previous != null) {
                    Iterator<String> keys = previous.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        merged.put(key, previous.get(key));
                    }
                }
                Iterator<String> newKeys = newJson.keys();
                while (newKeys.hasNext()) {
                    String key = newKeys.next();
                    merged.put(key, newJson.get(key));
                }
                // Stored before mapping, so the merged keys stay cached even if mapToWgConfig then
                // returns null or throws.
                cachedConfig = merged;
                mapped = mapToWgConfig(merged);
            }
            return mapped;
        } catch (Throwable thrown) {
            // Passes any failure, the checked JSONException included, on to the caller unchanged
            // and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is while the
        // compiler treats it as unchecked.
        throw (T) thrown;
    }
}
