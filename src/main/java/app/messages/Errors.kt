/*
 * Turns a thrown exception into the three-item list a channel error reply sends, choosing the
 * contents by type.
 */
package app.messages

import android.util.Log
import app.vpn.PluginException

/**
 * The error list a reply carries: code, message and details for a PluginException; class name,
 * message and stack text for anything else.
 */
fun wrapError(exception: Throwable): List<Any?> =
    if (exception is PluginException) {
        listOf(exception.code, exception.message, exception.details)
    } else {
        // toString puts the class's full name before the message.
        listOf(exception.javaClass.simpleName, exception.toString(), Log.getStackTraceString(exception))
    }
