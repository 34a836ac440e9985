/*
 * Static API 26 helper used by status.AutoStartReceiver: starts a service in the foreground.
 */
package ads_mobile_sdk;

import android.content.Context;
import android.content.Intent;

public final class ForegroundServiceStarter {

    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
