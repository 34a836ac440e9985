package com.valtavo.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.valtavo.backend.LocalApiServer;

import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** What a run needs before the launcher starts: the local backend and the OpenVPN engine's binding. */
public final class RunSetup {
    public static LocalApiServer start(Application app) throws java.io.IOException {
        LocalApiServer server = LocalApiServer.setUp(app);
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage(app.getPackageName());
        ExternalOpenVPNService service = Robolectric.buildService(ExternalOpenVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExternalOpenVPNService.class), service.onBind(bind));
        return server;
    }
}
