package com.valtavo.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.valtavo.backend.LocalApiServer;

import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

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
}
