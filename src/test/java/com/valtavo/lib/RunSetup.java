package com.valtavo.lib;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;
import com.valtavo.backend.LocalApiServer;
import com.valtavo.lib.feature.vpndiagnostics.IpCheckerHelper;
import com.valtavo.lib.feature.vpndiagnostics.ServiceChecker;
import com.valtavo.lib.speedtest.standin.LocalTestServer;

import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a run needs before the launcher starts: the local backend, the OpenVPN engine's binding and
 * the VPN permission, as a user who accepted the system's prompt has it.
 */
public final class RunSetup {
    public static LocalApiServer start(Application app) throws java.io.IOException {
        LocalApiServer server = LocalApiServer.setUp(app);
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage(app.getPackageName());
        ExternalOpenVPNService service = Robolectric.buildService(ExternalOpenVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExternalOpenVPNService.class), service.onBind(bind));
        ShadowVpnService.setPrepareResult(null);
        return server;
    }

    /**
     * The stand-in of the servers the diagnostics reach (LocalTestServer), put where the app looks for
     * them: the ad settings' test server (in the backend's data file, read afresh on every request)
     * becomes its "127.0.0.1:port", and the entries of the code's own lists of public addresses (the
     * IP check's services, the popular services; the code has no setting for them) point at it. The
     * popular services answer the HTTP codes their check tells apart (200, 403, 451, 503). Call after
     * start(app), before the launcher; stop it in @After.
     */
    public static LocalTestServer startTestServer(Application app) throws IOException {
        LocalTestServer testServer = LocalTestServer.start();
        setInEachAdSettings(app, "testServer", new JsonPrimitive(testServer.getHostAndPort()));
        List<String> ipUrls = IpCheckerHelper.Companion.getIpServiceUrls();
        for (int i = 0; i < ipUrls.size(); i++) ipUrls.set(i, testServer.getBaseUrl() + "ip");
        List<ServiceChecker.Service> services = ServiceChecker.Companion.getPopularServices();
        int[] codes = {200, 200, 403, 200, 451, 503, 200, 404};
        for (int i = 0; i < services.size(); i++) {
            ServiceChecker.Service s = services.get(i);
            services.set(i, new ServiceChecker.Service(s.getLevel(), s.getName(),
                    testServer.getBaseUrl() + "status/" + codes[i % codes.length], s.getIcon()));
        }
        return testServer;
    }

    /** Changes the backend's data file (the app's files dir copy, read afresh on every request). */
    public static void editData(Application app, Consumer<JsonObject> edit) throws IOException {
        File data = new File(app.getFilesDir(), LocalApiServer.DATA_FILES[0]);
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(root);
        Files.write(data.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sets one value in each of the backend's ad settings (one per app version). */
    public static void setInEachAdSettings(Application app, String name, JsonElement value) throws IOException {
        editData(app, root -> root.getAsJsonObject("settings").entrySet()
                .forEach(settings -> settings.getValue().getAsJsonObject().add(name, value)));
    }

    /**
     * The state of a new process: the app (and the OpenVPN engine's status) keep the connection,
     * the chosen server and the ads in statics, which outlast a test in this JVM.
     */
    public static void freshProcess() {
        App.selectedServer = null;
        App.isConnected = false;
        App.vpnConnected = false;
        App.vpnConnecting = false;
        App.selectedServerIp = "";
        App.serverSelected = false;
        App.adsLoaded2 = false;
        App.disconnectRequested = false;
        App.pendingConnect = true;
        App.refreshRequested = false;
        App.restoreServer = false;
        App.isTvDevice = false;
        App.timerAngle = null;
        App.mobileAdsInitialized = false;
        App.mobileAdsInitStarted.set(false);
        App.pendingRunnables.clear();
        App.interstitialAd = null;
        App.interstitialAd2 = null;
        App.interstitialLoading = false;
        App.interstitialLoading2 = false;
        App.rewardedAd = null;
        App.rewardedAd2 = null;
        App.rewardedLoadFailed = false;
        App.rewardedRetryCount = 0;
        App.nativeAd = null;
        VpnStatus.mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    private static Application servicesApp;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * The system's part for the services the app starts itself (an explicit intent without action;
     * the engines' binds carry an action and are wired by start()): creates such a service once and
     * delivers each start to it, and destroys a service the app stopped or that stopped itself. Call
     * it while the main looper runs, as the launcher's settle does.
     */
    public static void runStartedServices(Application app) {
        if (servicesApp != app) {
            servicesApp = app;
            services.clear();
        }
        for (String name : new java.util.ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        for (Intent stopped = shadowOf(app).getNextStoppedService(); stopped != null; stopped = shadowOf(app).getNextStoppedService()) {
            ServiceController<? extends Service> controller =
                    stopped.getComponent() == null ? null : services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() == null || started.getAction() != null) continue;
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    services.put(name, controller);
                }
                controller.withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("== not started here (no service of the app): " + started);
            }
        }
    }
}
