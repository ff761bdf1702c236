/*
 * Adds one new VpnPlugin to the engine's plug-in registry on every call.
 */
package io.flutter.plugins;

import app.vpn.VpnPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new VpnPlugin());
    }
}
