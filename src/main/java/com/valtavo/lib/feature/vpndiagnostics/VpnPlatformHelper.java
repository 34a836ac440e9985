/*
 * Static one-line wrappers that forward to Android framework calls on VPN builders, app ops,
 * WebView, foreground services and TLS sockets. No state is kept between calls, so callers can use
 * them in any order.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.net.ssl.SSLSockets;
import android.webkit.WebView;

import com.valtavo.lib.status.VpnStatusService;

import de.blinkt.openvpn.core.OpenVPNService;

import javax.net.ssl.SSLSocket;

/**
 * Thin static wrappers around Android framework calls.
 */
public final class VpnPlatformHelper {

    /**
     * Returns the app-ops mode for the mock-location op for this uid and package. Because this is
     * the NoThrow variant, it reports a mode instead of throwing a SecurityException.
     */
    public static int checkMockLocationOp(AppOpsManager appOpsManager, int uid, String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow("android:mock_location", uid, packageName);
    }

    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void applyHttpProxy(VpnService.Builder builder, ProxyInfo proxyInfo) {
        builder.setHttpProxy(proxyInfo);
    }

    public static void clearWebViewRenderProcessClient(WebView webView) {
        webView.setWebViewRenderProcessClient(null);
    }

    /**
     * Always uses notification id 1235 and a fixed foreground-service type value. The OpenVPN
     * variant below instead takes its id from the caller and passes a different type value.
     */
    public static void startVpnForeground(VpnStatusService service, Notification notification) {
        service.startForeground(1235, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void startOpenVpnForeground(OpenVPNService service, int notificationId,
                                              Notification notification) {
        service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    /**
     * Turns session tickets on for this one socket only, through the platform SSLSockets helper.
     */
    public static void enableSessionTickets(SSLSocket sslSocket) {
        SSLSockets.setUseSessionTickets(sslSocket, true);
    }
}
