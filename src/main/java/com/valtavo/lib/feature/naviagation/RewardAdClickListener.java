/*
 * Click handler for the PRO-server dialog, built with the chosen server. When the second rewarded
 * ad is loaded, it configures and shows that ad; the owning dialog is dismissed in every case. The
 * ad callback is a ProServerAdCallback for the server, and the show listener is a
 * ProRewardListener. The reward and the server switch therefore meet in the activity's
 * rewardEarned flag. Each show is counted in the daily reward preferences.
 */
package com.valtavo.lib.feature.naviagation;

import ads_mobile_sdk.RewardAndRestartListener;

import android.content.DialogInterface;

import com.google.android.libraries.ads.mobile.sdk.rewarded.ServerSideVerificationOptions;
import com.valtavo.lib.App;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.util.AdsLogger;
import com.valtavo.lib.util.RandomStringGenerator;

import java.security.SecureRandom;

public final class RewardAdClickListener implements DialogInterface.OnClickListener {
    public final ProServerDialog owner;
    public final Server server;
    public RewardAdClickListener(ProServerDialog owner, Server server) {
        this.owner=owner;
        this.server=server;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NavigationActivity navigationActivity = this.owner.activity;
        // With no ad loaded, nothing is shown or counted, but the dialog is still dismissed below.
        if (App.rewardedAd2 != null) {
            if (navigationActivity.settingPreferences.getAdSettings().getProForPro() == 1) {
                SecureRandom secureRandom = RandomStringGenerator.RANDOM;
                // Random custom data for server-side reward verification
                StringBuilder builder = new StringBuilder(15);
                // Each of the 15 draws of nextInt(62) indexes the 62-character alphabet, so the
                // index always stays in range.
                for (int index = 0; index < 15; index++) {
                    builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                            .charAt(RandomStringGenerator.RANDOM.nextInt(62)));
                }
                App.contentHash2 = builder.toString();
                App.rewardedAd2.setServerSideVerificationOptions(new ServerSideVerificationOptions(App.contentHash2, ""));
            }
            App.rewardedAd2.setAdEventCallback(AdsLogger.wrapRewardedCallback(navigationActivity.getString(2132018120), new ProServerAdCallback(this.owner,server)));
            SettingPreferences settingPreferences = navigationActivity.settingPreferences;
            long currentTimeMillis = System.currentTimeMillis();
            // The stored counter is read, incremented and written back, and the current time goes
            // into a separate key. These are two independent apply calls.
            settingPreferences.prefs.edit().putLong("key_revard_this_day", settingPreferences.prefs.getLong("key_revard_this_day", 0L) + 1).apply();
            settingPreferences.prefs.edit().putLong("key_reward_day_milis", currentTimeMillis).apply();
            navigationActivity.getString(2132018120);
            App.rewardedAd2.show(navigationActivity, new RewardAndRestartListener("REWARDED_2", navigationActivity.getString(2132018120), new ProRewardListener(this.owner)));
        }
        this.owner.dismiss();
    }


}
