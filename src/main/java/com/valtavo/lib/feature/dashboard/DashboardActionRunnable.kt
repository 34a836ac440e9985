/*
 * Carries out one dashboard connection request when run, choosing the path by the action code.
 * Action 0 saves the config, imports every profile parsed from it, switches to each in turn and
 * launches the fragment's result launcher. Action 1 hands the config to the WireGuard start, and
 * any other code goes to handleVpnLevel. The fragment's views and settings are read at run time,
 * not at construction, so the runnable should run while the fragment is attached.
 */
package com.valtavo.lib.feature.dashboard

import com.github.shadowsocks.Core
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.utils.DirectBoot
import com.valtavo.lib.App
import com.valtavo.lib.util.SharedPrefs
import java.sql.SQLException

class DashboardActionRunnable(
    val fragment: DashboardFragment,
    val config: String,
    val action: Int,
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                // Store the config, import its profiles and start the service
                try {
                    // A failure to store the config is swallowed, so the import below still runs.
                    SharedPrefs.putString(fragment.context, "keyActiveServerConfig", config)
                } catch (e: Exception) { }
                Core.reloadService()
                val profileList = Profile.findAllUrls(config, null)
                for (profile in profileList) {
                    try {
                        PrivateDatabase.profileDao
                        DirectBoot.clean()
                        // Every imported profile gets the same name, taken from the server label;
                        // the !! throws if that view is null, and the SQLException handler does
                        // not catch that.
                        profile.name = fragment.serverNameText!!.getText().toString()
                        val filterValue = fragment.settings.prefs.getString("key_vpn_filter_ss", "")!!
                        profile.individual = filterValue
                        // Per-app proxying is on only when a filter list is stored; the empty
                        // default turns it off.
                        profile.proxyApps = !filterValue.isEmpty()
                        profile.bypass = false
                        ProfileManager.createProfile(profile)
                        // switchProfile runs once per created profile in list order, so the last
                        // profile in the config is the last one switched to.
                        Core.switchProfile(profile.id)
                    } catch (ex: SQLException) {
                        // Only database errors are caught per profile, so one failed insert does
                        // not stop the rest.
                        ex.printStackTrace()
                    }
                }
                try {
                    fragment.activityResultLauncher!!.launch(null)
                } catch (e: Exception) { e.printStackTrace() }
                // The first-connection flag ends up false after this branch whenever the activity
                // is gone, ads are not due, or it was still true; otherwise the connect ad shows.
                if (fragment.activity == null || !fragment.isConnectAdsDue() || fragment.settings.prefs.getBoolean("key_first_connection", true)) {
                    // The else branch is reached only when the flag already reads false, so the
                    // flag is false after this statement on every path; a missing key counts as
                    // true, so the first connection never shows the ad.
                    fragment.settings.prefs.edit().putBoolean("key_first_connection", false).apply()
                } else App.interstitialAd?.show(fragment.requireActivity())
            }
            1 -> {
                fragment.startWireGuard(config)
            }
            else -> {
                DashboardFragment.handleVpnLevel(fragment, config)
            }
        }
    }
}
