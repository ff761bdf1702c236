/*
 * Runs a WireGuard tunnel as an Android foreground VPN service, driven by intent actions that
 * onStartCommand turns into tasks posted to one worker thread. The worker and stats handlers share
 * that thread's looper, so posted work runs one item at a time. Tunnel state lives in tunnelHandle
 * (-1 when no tunnel exists), tunnelUp, tunInterface and the static tunnelRunning, and
 * shutdownTunnel resets all four together. Each WireGuardJNI call holds WgConfigUtils.readLock,
 * and the volatile handle is copied to a local first so one value is used throughout.
 * configureTunnel builds the TUN address, routes and DNS for global or fake-IP mode, and
 * prepareFakeIp loads the rule text that the fake-IP mode needs.
 */
package com.quavanor.vpn_plugin;

import tasks.ProtectTask;

import callbacks.StatsRunnable;

import actions.SetConfigTask;

import logging.LogSink;

import common.LoggerLock;

import state.ConnectionStateBroadcaster;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;

import app.vpn.ConnectionState;
import app.vpn.Logger;
import app.vpn.ResultMapper;
import app.vpn.VpnPlugin;
import app.vpn.VpnTask;
import app.vpn.DelegatingLogCallback;

import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import app.json.WgConfigUtils;

import routing.RouteHelper;

import compat.ForegroundCompat;

import notifications.NotificationBuilder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import com.quavanor.vpn_plugin.fakeip.FakeIpNative;
import com.quavanor.vpn_plugin.wg.WireGuardJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VpnService extends android.net.VpnService {

  /**
   * Static, so it is shared by every instance of the service; within this class only
   * shutdownTunnel writes it.
   */
  public static boolean tunnelRunning = false;

  /**
   * Sentinel -1 means no native tunnel: fetchConfig and reportStats return early on it, and
   * shutdownTunnel sets it back to -1.
   */
  public volatile int tunnelHandle = -1;
  public volatile boolean tunnelUp = false;
  public ParcelFileDescriptor tunInterface;

  public final HandlerThread workerThread;
  public final Handler workerHandler;
  public final Handler statsHandler;
  public final ProtectTask protectTask = new ProtectTask(this, 17);

  public final LogSink logSink = new LogSink(this, 10);

  /**
   * Volatile so the unsynchronized first check in onCreate sees an install made by another thread.
   */
  public static volatile boolean loggerInstalled = false;
  public static final LoggerLock loggerLock = new LoggerLock(9);
  /**
   * One logger per process; only its delegate changes between service instances.
   */
  public static final DelegatingLogCallback wireGuardLogger = new DelegatingLogCallback();

  public VpnService() {
    // The thread is started before getLooper is called so both handlers can bind to its looper,
    // and tasks posted to either handler never run concurrently.
    workerThread = new HandlerThread("edux-vpn-worker");
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
    statsHandler = new Handler(workerThread.getLooper());
  }

  public static void logSetConfig(String config) {
    Logger.info("", "wgSetConfig params (keys masked):\n"
            + WgConfigUtils.redactUapi(config));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.appContext = getApplicationContext();

    NotificationChannel channel = new NotificationChannel(
            "vpn_service_channel",
            "ClawLink",
            NotificationManager.IMPORTANCE_DEFAULT
    );

    NotificationManager manager =
            getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.createNotificationChannel(channel);
    }
    
    // Double-checked under loggerLock, so wgSetLogger runs at most once per process even across
    // several service instances. The delegate line below still runs on every onCreate, so the
    // newest instance's logSink receives log output.
    if (!loggerInstalled) {
      synchronized (loggerLock) {
        if (!loggerInstalled) {
          synchronized (WgConfigUtils.readLock) {
            WireGuardJNI.wgSetLogger(wireGuardLogger);
          }
          loggerInstalled = true;
        }
      }
    }
    wireGuardLogger.delegate = logSink;
  }

  @Override
  public void onDestroy() {
    // Cleared first so log calls stop reaching this instance's logSink while it is being
    // destroyed.
    wireGuardLogger.delegate = null;
    workerHandler.post(new VpnTask(this, 4));
    // quitSafely still runs messages that are already due, so the VpnTask posted just above runs
    // before the looper stops.
    workerThread.quitSafely();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent != null ? intent.getAction() : null;
    // A null intent or action posts nothing. START_STICKY asks the system to recreate the service
    // if it is killed.
    if (action == null) return START_STICKY;

    // Arrow cases don't fall through. An unknown action does nothing but still returns
    // START_STICKY.
    switch (action) {
      case "vpn.START" -> {
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "vpn_service_channel");
        notificationBuilder.contentTitle = NotificationBuilder.limitText("ClawLink");
        notificationBuilder.contentText = NotificationBuilder.limitText("running...");
        notificationBuilder.notification.icon = android.R.drawable.ic_lock_lock;
        notificationBuilder.contentIntent = pi;
        Notification notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ForegroundCompat.startForegroundCompat(this, notification);
        } else {
          startForeground(1, notification);
        }
        // Queued only after the service has entered the foreground with its notification.
        workerHandler.post(new VpnTask(this, 0));
      }
      case "vpn.GETCONF" -> {
        workerHandler.post(new VpnTask(this, 3));
      }
      case "vpn.STATE" -> {
        workerHandler.post(new VpnTask(this, 2));
      }
      case "" -> {
        workerHandler.post(new VpnTask(this, 1));
      }
      case "vpn.SETCONF" -> {
        String config = intent != null ? intent.getStringExtra("config") : null;
        // The config extra may be null when absent, and it is passed to SetConfigTask as it is.
        workerHandler.post(new SetConfigTask(11, this, config));
      }
      default -> {}
    }
    return START_STICKY;
  }

  public void fetchConfig(String currentIP) {
    // With no tunnel there is nothing to query, and nothing is logged.
    if (tunnelHandle == -1) return;
    try {
      int handle = tunnelHandle;
      String config;
      synchronized (WgConfigUtils.readLock) {
        config = WireGuardJNI.wgGetConfig(handle);
      }

      // currentIP must be non-null; a null one throws inside the try and ends in the warning
      // below.
      if (currentIP.length() == 0) {
        JSONObject cfg = WgConfigUtils.cachedConfig;
        if (cfg != null) {
          cfg.optString("WgAddress");
        }
      }

      // Join the transformed config lines with ", ".
      StringBuilder joined = new StringBuilder();
      joined.append("");
      int count = 0;
      // Only the lines kept by the ResultMapper(2) filter are joined: kept lines "a" and "b" give
      // "a, b", and none kept gives "(none)".
      Iterator iterator = SequencesKt.filter(
              StringsKt.lineSequence(config), (Function1) new ResultMapper(2)).iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        if (++count > 1) {
          joined.append(", ");
        }
        StringsKt.appendElement(joined, element, null);
      }
      joined.append("");
      String allowedIps = joined.toString();
      if (allowedIps.length() == 0) allowedIps = "(none)";

      Logger.info("", "wgGetConfig allowed_ip: " + allowedIps);
      Logger.info("", "wgGetConfig result (keys masked):\n"
              + WgConfigUtils.redactUapi(config));
    } catch (Exception e) {
      // Any Exception is only logged, so callers never see a failure from this method.
      Logger.warning("", "wgGetConfig failed: " + e.getMessage());
    }
  }

  public void reportStats() {
    try {
      if (tunnelHandle == -1) return;

      // Filled by wgGetStats; element 0 is read as rx and element 1 as tx.
      long[] stats = new long[2];
      int handle = tunnelHandle;
      synchronized (WgConfigUtils.readLock) {
        WireGuardJNI.wgGetStats(handle, stats);
      }

      long rx = stats[0];
      long tx = stats[1];

      JSONObject map = new JSONObject();
      map.put("", rx);
      map.put("", tx);

      String json = map.toString();
      // Posted to VpnPlugin.mainHandler instead of being delivered on the calling thread.
      VpnPlugin.mainHandler.post(new StatsRunnable(json, 15));
    } catch (Exception e) {
      // Checked exceptions such as JSONException from put leave here unchecked instead of needing
      // a throws clause.
      throw rethrow(e);
    }
  }

  public void configureTunnel(
          android.net.VpnService.Builder builder,
          JSONObject config,
          boolean fakeIpMode) {
    String localIp;
    int cidr;

    String address = config.optString("WgAddress");
    List<String> parts = StringsKt.split(address, new String[]{"/"}, false, 0);
    localIp = StringsKt.trim(parts.get(0)).toString();

    Integer maybeCidr;
    if (parts.size() > 1 && (maybeCidr = StringsKt.toIntOrNull(parts.get(1))) != null) {
      cidr = maybeCidr;
    } else {
      cidr = 32;
    }

    // Checked after parsing, so "/24" splits into "" and "24" and still fails here.
    if (localIp.length() == 0) {
      throw new IllegalArgumentException("WgAddress is empty; cannot configure TUN");
    }

    Logger.debug("", "Set interface address: " + localIp + " / " + cidr);
    builder.addAddress(localIp, cidr);

    // Route the /16 that contains the tunnel address.
    String subnetNetwork = null;
    int subnetCidr = 16;
    List<String> octets = StringsKt.split(localIp, new String[]{String.valueOf((new char[]{})[0])}, false, 0);
    if (octets.size() == 4) {
      Integer first = StringsKt.toIntOrNull(octets.get(0));
      Integer second = StringsKt.toIntOrNull(octets.get(1));
      Integer third = StringsKt.toIntOrNull(octets.get(2));
      Integer fourth = StringsKt.toIntOrNull(octets.get(3));
      if (first != null && second != null && third != null && fourth != null
              && first >= 0 && first < 256 && second >= 0 && second < 256
              && third >= 0 && third < 256 && fourth >= 0 && fourth < 256) {
        subnetNetwork = first + "." + second + ".0.0";
      }
    }
    // Anything other than four numeric octets in 0..255 stops configuration here, after addAddress
    // but before any route is added.
    if (subnetNetwork == null) {
      throw new IllegalArgumentException(
              "WgAddress is not a valid IPv4: " + localIp);
    }
    builder.addRoute(subnetNetwork, subnetCidr);
    Logger.info("", subnetNetwork + "/" + subnetCidr);

    // Added in both modes, so traffic to these two resolver hosts always enters the tunnel.
    builder.addRoute("8.8.8.8", 32);
    builder.addRoute("8.8.4.4", 32);
    if (fakeIpMode) {
      builder.addRoute("", 16);
      builder.addRoute("", 16);
      builder.addDnsServer("");
      Logger.info("", "Auto/fakeip: 198.18/16 + 198.19/16, DNS=198.18.0.1");
    } else {
      builder.addRoute("0.0.0.0", 0);
      builder.addDnsServer("8.8.8.8");
      builder.addDnsServer("8.8.4.4");
      Logger.info("", "Global: 0.0.0.0/0, DNS=8.8.8.8");
    }

    // Route exclusion is used only on API 33 (TIRAMISU) or later; on older versions bypass_ips is
    // ignored entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      JSONArray arr = config.optJSONArray("bypass_ips");
      if (arr != null) {
        for (int i = 0, n = arr.length(); i < n; i++) {
          String route = StringsKt.trim(arr.optString(i)).toString();
          if (route.length() == 0) continue;
          // Strip /CIDR and exclude the bare address as a host route.
          int slash = route.indexOf('/');
          String host = slash == -1 ? route : route.substring(0, slash);
          try {
            RouteHelper.excludeRoute(builder, RouteHelper.hostPrefix(InetAddress.getByName(host)));
            Logger.info("", "excludeRoute " + host + "/32");
          } catch (Throwable exc) {
            Logger.warning(
                    "",
                    "excludeRoute failed for " + route + ": " + exc.getMessage()
            );
          }
        }
      }
    }

    // In global mode the app's own package is disallowed, so its traffic bypasses the tunnel. A
    // failure here is logged and configuration continues.
    if (!fakeIpMode) {
      try {
        builder.addDisallowedApplication(getPackageName());
        Logger.debug("", "App disallowed from VPN: " + getPackageName() + " (self)");
      } catch (Throwable exc) {
        Logger.warning("", "Failed to disallow app: " + exc.getMessage());
      }
    } else {
      Logger.info("", "Auto/fakeip: app stays in VPN for tunneled 8.8.8.8 resolver");
    }
  }

  public int prepareFakeIp(JSONObject config) {
    FakeIpNative fi = FakeIpNative.INSTANCE;
    // The native libraries must load before the rules are read; otherwise the method fails at
    // once.
    if (!fi.loadNativeLibraries()) {
      throw new IllegalStateException("libfakeip.so / fakeip_jni unavailable");
    }
    String gfwlist = null;
    String inline = StringsKt.trim(
            config.optString("gfwlist_rules")).toString();
    // Sources in order: inline gfwlist_rules, then gfwlist_path, then gfwlist.txt in the files
    // directory, then the gfwlist.txt asset. Any non-blank inline text skips all the others.
    if (inline.length() > 0) {
      gfwlist = inline;
    } else {
      String path = StringsKt.trim(
              config.optString("gfwlist_path")).toString();
      if (path.length() > 0) {
        gfwlist = FakeIpNative.readRulesFile(path);
        if (gfwlist == null) {
          Logger.warning("", "gfwlist_path unreadable: " + path);
        }
      }

      // Reached when gfwlist_path is empty or unreadable.
      if (gfwlist == null) {
        String dataPath = new File(getFilesDir(), "gfwlist.txt").getAbsolutePath();
        gfwlist = FakeIpNative.readRulesFile(dataPath);

        if (gfwlist == null) {
          String assetText = null;
          Throwable assetError = null;
          try (BufferedReader reader = new BufferedReader(
                  new InputStreamReader(getAssets().open("gfwlist.txt"), StandardCharsets.UTF_8),
                  8192)) {
            assetText = TextStreamsKt.readText(reader);
          } catch (Throwable exc) {
            assetError = exc;
            assetText = null;
          }
          // No error means the read finished, so assetText is non-null here.
          if (assetError == null) {
            Logger.info("",
                    "gfwlist loaded from assets (" + assetText.length() + " chars)"
            );
          } else {
            Logger.warning("", "assets/gfwlist.txt: " + assetError.getMessage());
          }
          gfwlist = assetText;
          // Blank asset text counts as missing, the same as a failed read.
          if (gfwlist == null || StringsKt.isBlank(gfwlist)) {
            gfwlist = null;
          }
        }
      }
    }

    if (gfwlist == null) {
      throw new IllegalStateException(
              "gfwlist rules missing (pass gfwlist_path or gfwlist_rules)"
      );
    }

    int prepared = fi.prepareSplitSession(gfwlist);
    // A negative result means failure; a non-negative one is returned to the caller.
    if (prepared < 0) {
      throw new IllegalStateException("fakeip prepare/createBridge failed");
    }
    return prepared;
  }

  public void protectSockets(int handle) {
    try {
      Object lock = WgConfigUtils.readLock;
      int v4Sock;
      synchronized (lock) {
        v4Sock = WireGuardJNI.wgGetSocketV4(handle);
      }
      // A negative descriptor means there is no socket and is skipped. protect keeps the socket's
      // traffic out of the VPN, and a false result is only logged.
      if (v4Sock >= 0 && !protect(v4Sock)) {
        Logger.warning("", "protect(v4=" + v4Sock + ") returned false");
      }
      int v6Sock;
      // The lock is taken separately for each native call, and protect runs outside it.
      synchronized (lock) {
        v6Sock = WireGuardJNI.wgGetSocketV6(handle);
      }
      if (v6Sock >= 0 && !protect(v6Sock)) {
        Logger.warning("", "protect(v6=" + v6Sock + ") returned false");
      }
    } catch (Throwable exc) {
      // Catching Throwable means no failure here reaches the caller.
      Logger.warning("", "protect sockets failed: " + exc.getMessage());
    }
  }

  public void shutdownTunnel(boolean stopService) {
    // Removes only statsHandler's pending callbacks; tasks posted through workerHandler stay
    // queued on the same looper.
    statsHandler.removeCallbacksAndMessages(null);

    if (tunnelHandle != -1) {
      try {
        int handle = tunnelHandle;
        synchronized (WgConfigUtils.readLock) {
          WireGuardJNI.wgTurnOff(handle);
        }
      } catch (Throwable exc) {
        Logger.warning("", "wgTurnOff: " + exc.getMessage());
      }
    }
    // Reset even when wgTurnOff threw, so later calls treat the tunnel as gone.
    tunnelHandle = -1;
    tunnelUp = false;

    FakeIpNative.cleanupSession();

    try {
      ParcelFileDescriptor tun = tunInterface;
      if (tun != null) {
        tun.close();
      }
    } catch (Throwable execTun) {
      Logger.warning("", "tun close: " + execTun.getMessage());
    }

    // Cleared even if close threw, so the descriptor is never closed twice.
    tunInterface = null;
    tunnelRunning = false;
    // Broadcast only after every piece of tunnel state has been cleared.
    ConnectionStateBroadcaster.broadcast(ConnectionState.DISCONNECTED);

    if (stopService) {
      stopSelf();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
