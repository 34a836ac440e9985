/*
 * Dispatches clicks in the settings fragment by an action code chosen when the listener is built,
 * reading and changing the fragment's views and calling its presenter. The codes open a purchase
 * dialog, update the min-clients option, request a battery-optimisation exemption, open
 * GpsMockFragment, open PrivacySettingsActivity, and forward to the fragment's own onClick. The
 * last codes only warn while the app is connected.
 */
package com.valtavo.lib.feature.settings;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtavo.lib.App;
import com.valtavo.lib.dialog.CodeBuyDialog;
import com.valtavo.lib.dialog.CodeBuyGPDialog;
import com.valtavo.lib.feature.naviagation.ActionClickListener;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.vpndiagnostics.GpsMockFragment;
import com.valtavo.lib.pem.PemGenerationException;
import com.valtavo.lib.util.BatteryOptimizationHelper;

public final class SettingClickListener implements View.OnClickListener {

    /**
     * Values 0 to 7 have their own branches; any other value takes the default branch, which
     * behaves like 6 and 7.
     */
    public final int action;
    public final SettingFragment fragment;

    public SettingClickListener(SettingFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                NavigationActivity activity = (NavigationActivity) fragment.getActivity();
                // getActivity() must return a NavigationActivity here because it is cast without a
                // check. The availability check picks CodeBuyGPDialog with ActionClickListener
                // code 7, or otherwise CodeBuyDialog with code 8.
                if (PemGenerationException.isGooglePlayAvailable(activity)) {
                    CodeBuyGPDialog dialog = new CodeBuyGPDialog(activity,
                            new ActionClickListener(activity, 7));
                    dialog.show();
                } else {
                    CodeBuyDialog dialog2 = new CodeBuyDialog(activity,
                            new ActionClickListener(activity, 8));
                    dialog2.show();
                }
                break;
            }
            case 1: {
                // The presenter stores the radio's new state before the exclusion below runs, and
                // it also calls updateTextColors(false) when the option is checked.
                fragment.presenter.setFindMinClientsServer(fragment.minClientsServerRadio.isChecked());
                // Min-clients and ping-server exclude each other. When neither is checked, the text colors are
                // refreshed.
                if (fragment.minClientsServerRadio.isChecked() && fragment.pingServerRadio.isChecked()) {
                    fragment.pingServerRadio.setChecked(false);
                }
                if (!fragment.pingServerRadio.isChecked() && !fragment.minClientsServerRadio.isChecked()) {
                    fragment.updateTextColors(true);
                }
                break;
            }
            case 2: {
                try {
                    FragmentActivity activity = fragment.requireActivity();
                    // Any failure is caught and printed, so the click then does nothing. This
                    // includes requireActivity throwing IllegalStateException when the fragment is
                    // detached.
                    BatteryOptimizationHelper.Companion.requestIgnoreBatteryOptimizations(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 3: {
                GpsMockFragment gpsMockFragment = new GpsMockFragment();
                FragmentTransaction transaction = fragment.getParentFragmentManager()
                        .beginTransaction();
                // Replaces whatever sits in the container view id with the new fragment, and the
                // named back stack entry lets Back undo the replacement.
                transaction.replace(2131427792, gpsMockFragment);
                transaction.addToBackStack("GpsMock");
                transaction.commit();
                break;
            }
            case 4: {
                FragmentActivity activity = fragment.getActivity();
                // A detached fragment has no activity, so the click is ignored. Onboarding is
                // marked done only when the host is a NavigationActivity, and the privacy screen
                // opens either way.
                if (activity != null) {
                    if (activity instanceof NavigationActivity) {
                        ((NavigationActivity) activity).markOnboardingDone();
                    }
                    Intent intent = new Intent(activity, PrivacySettingsActivity.class);
                    fragment.startActivity(intent);
                }
                break;
            }
            case 5: {
                // Hands the same view to the fragment's own click handler.
                fragment.onClick(v);
                break;
            }
            case 6: {
                // These clicks only warn while App.isConnected is set. The protocol change
                // itself is handled by the switch listener.
                if (App.isConnected) {
                    fragment.showMessage(fragment.getActivity(), "Disconnect before select");
                }
                break;
            }
            case 7: {
                // Same connected-only warning as code 6.
                if (App.isConnected) {
                    fragment.showMessage(fragment.getActivity(), "Disconnect before select");
                }
                break;
            }
            default: {
                // Every other code gives the same warning too, and does nothing while
                // disconnected.
                if (App.isConnected) {
                    fragment.showMessage(fragment.getActivity(), "Disconnect before select");
                }
            }
        }
    }
}
