/*
 * Dialog dismiss step of the settings screen (kind 3, the only kind in use): when the always-on
 * VPN dialog closes, the always-on box is filled again from the system setting.
 */
package ads_mobile_sdk;

import android.content.DialogInterface;

import com.valtavo.lib.feature.settings.SettingFragment;

public final class AlwaysOnDismissListener implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int kind;

    public AlwaysOnDismissListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        SettingFragment fragment = (SettingFragment) target;
        if (fragment.isAdded()) {
            fragment.bindAlwaysOnVpn();
        }
    }
}
