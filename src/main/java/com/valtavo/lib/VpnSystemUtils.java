/*
 * Static wrappers, each making a single Android or Java call with fixed values for the VPN
 * services. They create and style notification channels, set location accuracy, build one-shot
 * vibrations, start foreground services, wait on processes with a time limit and build paths.
 * NotificationChannel, VibrationEffect, startForegroundService, setShortcutId, java.nio.file and
 * both location accuracy setters need API 26 or later, so callers must check the level first.
 */
package com.valtavo.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.VibrationEffect;

import com.wg.WireGuardVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public final class VpnSystemUtils {

    public static void disableChannelLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void setLocationBearingAccuracy(Location loc) {
        loc.setBearingAccuracyDegrees(0.5f);
    }

    /**
     * Channel ids must stay the same between runs: notifications are posted by id, and creating a
     * channel again under an existing id does not change its importance.
     */
    public static NotificationChannel createTransproxyChannel() {
        return new NotificationChannel("service-transproxy", "service_transproxy", NotificationManager.IMPORTANCE_LOW);
    }

    /** The VPN engine's background channel, named by the caller. */
    public static NotificationChannel createBackgroundChannel(String name) {
        return new NotificationChannel("openvpn_bg", name, NotificationManager.IMPORTANCE_MIN);
    }

    /** The VPN engine's status channel, named by the caller. */
    public static NotificationChannel createStatusChannel(String name) {
        return new NotificationChannel("openvpn_newstat", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void setChannelLightBlue(NotificationChannel channel) {
        channel.setLightColor(Color.BLUE);
    }

    /**
     * The caller passes amplitude first, but createOneShot takes duration first. The amplitude
     * must be 1 to 255 or DEFAULT_AMPLITUDE.
     */
    public static VibrationEffect createOneShotVibration(int amplitude, long duration) {
        return VibrationEffect.createOneShot(duration, amplitude);
    }

    public static void setNotificationShortcutId(Notification.Builder builder, String id) {
        builder.setShortcutId(id);
    }

    public static void setSpeedAccuracy(Location loc) {
        loc.setSpeedAccuracyMetersPerSecond(0.5f);
    }

    public static void startWireGuardForeground(WireGuardVpnService svc, Intent intent) {
        svc.startForegroundService(intent);
    }

    public static NotificationChannel createProxyChannel() {
        return new NotificationChannel("service-proxy", "service_proxy", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelLightGray(NotificationChannel channel) {
        channel.setLightColor(Color.DKGRAY);
    }

    public static NotificationChannel createVpnStatusChannel() {
        return new NotificationChannel("vpn_status", "VPN Status", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createVpnServiceChannel(int importance) {
        return new NotificationChannel("service-vpn", "service_vpn", importance);
    }

    public static void startOpenVpnForeground(OpenVPNService svc, Intent intent) {
        svc.startForegroundService(intent);
    }

    /**
     * Returns false if the process is still running after 2500 ms; the process is not stopped.
     */
    public static boolean waitForProcess(Process proc) throws InterruptedException {
        return proc.waitFor(2500L, TimeUnit.MILLISECONDS); // wait up to 2.5 seconds
    }

    /**
     * An empty first part gives a relative path of just the given parts; for example, {a, b} gives
     * a/b.
     */
    public static Path buildPath(String[] parts) {
        return Paths.get("", parts);
    }

    /**
     * For example, {a, b} gives ../a/b; the path is not normalised.
     */
    public static Path buildParentPath(String[] parts) {
        return Paths.get("..", parts);
    }

    public static void deleteNatChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("service-nat");
    }
}
