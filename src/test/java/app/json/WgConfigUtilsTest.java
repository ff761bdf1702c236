/*
 * Exercises the WireGuard config helpers: placing tun_ip into UAPI text, mapping JSON configs with
 * alias keys to UAPI lines, redacting key values, and merging into the shared static cachedConfig.
 * It runs under Robolectric so the log lines written while mapping can be read back through
 * ShadowLog.
 */
package app.json;

import static app.json.WgConfigUtils.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WgConfigUtilsTest {
    /**
     * Parses the relaxed JSON syntax (unquoted keys and values) that the tests use before mapping.
     */
    static String map(String json) throws Exception {
        return mapToWgConfig(new JSONObject(json));
    }

    @Test public void tunIpPlacement() {
        // A 64-digit hex private key comes back as base64 (32 zero bytes give 43 'A' plus '='),
        // while k is not hex and stays as it is. tun_ip goes right after the first private_key
        // line, and every line ends with a newline.
        assertEquals("x\n=y\nprivate_key=" + "A".repeat(43) + "=\ntun_ip=1\nlisten_port=1\nprivate_key=k\n",
                injectTunIp("x\n=y\nprivate_key=" + "0".repeat(64) + "\nlisten_port=1\nprivate_key=k", "1"));
        // Without a private_key line, tun_ip is appended at the end.
        assertEquals("listen_port=1\ntun_ip=t\n", injectTunIp("listen_port=1", "t"));
        // An empty tun_ip adds no line.
        assertEquals("private_key=k\n", injectTunIp("private_key=k", ""));
    }

    @Test public void uapiMapping() throws Exception {
        String expected = "private_key=a\nlisten_port=0\nobfuscation_code=sample-obfs\nreplace_peers=true\npublic_key=b\n"
                + "preshared_key=c\nendpoint=e\nendpoint_port_max=110\nendpoint_port_min=100\nendpoint_port_hop_interval=5\n"
                + "allowed_ip=0.0.0.0/0\nallowed_ip=::/0\npersistent_keepalive_interval=15\n";
        assertEquals(expected, map("{private_key:a,PublicKey:b,preshared_key:c,RemoteV4:e,endpoint_port_min:100,endpoint_port_max:110,endpoint_port_hop_interval:5}"));
        // The logged input masks private_key and preshared_key but keeps the public key.
        assertTrue(ShadowLog.getLogsForTag("vpnapp/wg").get(0).msg.contains("{\"private_key\":\"***\",\"PublicKey\":\"b\",\"preshared_key\":\"***\","));
        // When aliases collide, PrivateKey, PublicKeyOfRemote, PresharedKey, endpoint, port_min,
        // port_max and hop_interval win over the other spellings, so the result matches the one
        // above.
        assertEquals(expected, map("{PrivateKey:a,private_key:z,PublicKeyOfRemote:b,PublicKey:z,PresharedKey:c,preshared_key:z,endpoint:e,RemoteV4:z,"
                + "port_min:100,endpoint_port_min:1,port_max:110,endpoint_port_max:1,hop_interval:5,endpoint_port_hop_interval:1}"));
        assertTrue(map("{obfuscation_code:x,obf:o}").contains("code=x\n"));
        assertTrue(map("{obfuscation_code:'',obf:'',ObfuscationCode:O}").contains("code=O\n"));
        // A min above its max (100 > 99) drops every endpoint_port line.
        assertFalse(map("{port_min:100,port_max:99}").contains("endpoint_port"));
        // A max without a min is dropped too.
        assertFalse(map("{port_max:5}").contains("endpoint_port"));
    }

    @Test public void redactAndMerge() throws Exception {
        // Only private_key and preshared_key values are masked; a line without '=' passes through.
        assertEquals("private_key=***\npreshared_key=***\npublic_key=p\nx\n",
                redactUapi("private_key=k\npreshared_key=s\npublic_key=p\nx"));
        // Clears the static cache so the first merge starts from nothing.
        cachedConfig = null;
        mergeConfig(new JSONObject("{PrivateKey:a,obf:o}"));
        JSONObject previous = cachedConfig;
        // A later merge overrides PrivateKey and keeps obf from the earlier call.
        assertTrue(mergeConfig(new JSONObject("{PrivateKey:b}")).startsWith("private_key=b\nlisten_port=0\nobfuscation_code=o\n"));
        // The object cached earlier is not changed, so the merge installs a new JSONObject.
        assertEquals("a", previous.get("PrivateKey"));
        assertEquals("{\"PrivateKey\":\"b\",\"obf\":\"o\"}", cachedConfig.toString());
    }
}
