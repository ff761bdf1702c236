package app.vpn

import android.content.Intent
import app.json.WgConfigUtils
import app.messages.wrapError
import com.quavanor.vpn_plugin.VpnService
import io.flutter.plugin.common.BasicMessageChannel
import org.json.JSONObject

/**
 * Handles VPN plugin channel messages; [action] selects which one.
 */
internal class VpnCallHandler(private val owner: HostApiHolder, private val action: Int) :
    BasicMessageChannel.MessageHandler<Any?> {

    // <editor-fold defaultstate="collapsed" desc="Overrides.">
    /**
     * Runs the selected call and replies with the wrapped result.
     */
    override fun onMessage(arguments: Any?, result: BasicMessageChannel.Reply<Any?>) {
        when (action) {
            REQUEST_PERMISSION -> {
                // prepare returns null when the app already holds VPN consent. A non-null intent
                // means the user must still approve.
                val intent = android.net.VpnService.prepare((owner as VpnPlugin).context)
                val granted = if (intent != null) {
                    // While the consent screen is shown the reply is false. 100 is the request
                    // code its result comes back under.
                    owner.activity?.startActivityForResult(
                        intent,
                        VpnPlugin.REQUEST_VPN_PERMISSION
                    ) ?: run {
                        // Runs only when there is no activity binding to launch the consent screen
                        // from.
                        Logger.warning("plugin", "VPN permission required but no activity attached")
                        VpnPlugin.flutterApi?.sendPermissionResult(false) {}
                    }
                    false
                } else {
                    true
                }
                val error = Result.success(granted).exceptionOrNull()
                if (error != null) {
                    result.reply(wrapError(error))
                } else {
                    result.reply(listOf(granted))
                }
            }
            START_VPN -> {
                // START, STOP and SETCONF all go to the same service and differ only in the intent
                // action.
                val intent = Intent(
                    (owner as VpnPlugin).context,
                    VpnService::class.java
                ).apply {
                    action = "vpn.START"
                }
                // Start the service
                (owner as VpnPlugin).context.startService(intent)
                val error = Result.success(Unit).exceptionOrNull()
                if (error != null) {
                    result.reply(wrapError(error))
                } else {
                    // A list holding null is the success reply for calls that return no value.
                    result.reply(listOf(null))
                }
            }
            STOP_VPN -> {
                val intent = Intent(
                    (owner as VpnPlugin).context,
                    VpnService::class.java
                ).apply {
                    action = "vpn.STOP"
                }
                // Start the service
                (owner as VpnPlugin).context.startService(intent)
                val error = Result.success(Unit).exceptionOrNull()
                if (error != null) {
                    result.reply(wrapError(error))
                } else {
                    result.reply(listOf(null))
                }
            }
            SET_CONFIG -> {
                // The config map is the first message argument
                val raw = (arguments as List<Any?>)[0] as Map<String, Any?>
                val json = JSONObject(raw)

                // Called before toString so any changes it makes to json reach the extra.
                WgConfigUtils.mergeConfig(json)

                // Serialize config
                val jsonString = json.toString()

                val intent = Intent(
                    (owner as VpnPlugin).context,
                    VpnService::class.java
                ).apply {
                    action = "vpn.SETCONF"
                    putExtra("config", jsonString)
                }

                (owner as VpnPlugin).context.startService(intent)
                val error = Result.success(Unit).exceptionOrNull()
                if (error != null) {
                    result.reply(wrapError(error))
                } else {
                    result.reply(listOf(null))
                }
            }
            // GET_CONNECTION_STATE
            else -> {
                // In-progress and error states are reported as stored. Otherwise a running tunnel
                // reports CONNECTED, and a tunnel that is not running reports DISCONNECTED.
                val state = if (
                    VpnPlugin.connectionState == ConnectionState.CONNECTING ||
                    VpnPlugin.connectionState == ConnectionState.DISCONNECTING ||
                    VpnPlugin.connectionState == ConnectionState.ERROR
                ) {
                    VpnPlugin.connectionState            // keep in-progress and error states
                } else if (VpnService.tunnelRunning) {
                    ConnectionState.CONNECTED            // tunnel is up
                } else {
                    ConnectionState.DISCONNECTED         // no tunnel runs, whatever was stored
                }

                val error = Result.success(state).exceptionOrNull()
                if (error != null) {
                    result.reply(wrapError(error))
                } else {
                    result.reply(listOf(state))
                }
            }
        }
    }
    // </editor-fold>

    /**
     * Values for [action].
     */
    companion object {

        /**
         * Requests the VPN permission.
         */
        const val REQUEST_PERMISSION = 0

        /**
         * Starts the VPN service.
         */
        const val START_VPN = 1

        /**
         * Stops the VPN service.
         */
        const val STOP_VPN = 2

        /**
         * Sends the config `Map` to the VPN service.
         */
        const val SET_CONFIG = 3

        /**
         * Reports the current connection state.
         */
        const val GET_CONNECTION_STATE = 4
    }

}
