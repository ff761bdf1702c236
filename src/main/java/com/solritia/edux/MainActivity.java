/*
 * Flutter host activity. onCreate sets the system bar colours, turns on edge-to-edge and window
 * tweaks on newer releases, and logs an ad application id read from the manifest meta-data.
 * configureFlutterEngine registers the generated plugins and opens a method channel on the
 * engine's Dart executor.
 */
package com.solritia.edux;

import compat.WindowTweaks;

import ui.EdgeToEdge;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is made see-through and the navigation bar set to black before the
        // version-gated window changes below.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);

        // Edge-to-edge is applied only from Android 10 and the window tweaks from Android 9, so
        // older devices keep the plain colours set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            EdgeToEdge.enable(getWindow());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowTweaks.apply(getWindow());
        }

        // Diagnostic: verify AdMob APPLICATION_ID is baked into the installed APK.
        String appId = getAdmobAppId();
        Log.i("MainActivity", "AdMob APPLICATION_ID in installed APK: " + appId);
    }

    public final String getAdmobAppId() {
        try {
            // GET_META_DATA is needed; without it the manifest meta-data bundle isn't filled in.
            ApplicationInfo ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, or has no entry for the key, the result is null,
            // and onCreate logs null.
            return ai.metaData != null
                    ? ai.metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
                    : null;
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to read AdMob APPLICATION_ID", e);
            return null;
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugins are registered before the channel is created, so they are attached to the same
        // engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), "com.solritia.edux/main");
        channel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
        });
    }
}
