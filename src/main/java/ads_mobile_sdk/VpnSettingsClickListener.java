/*
 * Dialog button step of the settings screen (kind 1, the only kind in use): the positive button
 * of the always-on VPN dialog opens the system VPN settings, where always-on is turned on.
 */
package ads_mobile_sdk;

import android.content.DialogInterface;
import android.content.Intent;

import com.valtavo.lib.feature.settings.SettingFragment;

public final class VpnSettingsClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public VpnSettingsClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingFragment fragment = (SettingFragment) target;
        // A device without the VPN settings screen leaves the dialog closed and nothing opened.
        try {
            Intent intent = new Intent("android.net.vpn.SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
