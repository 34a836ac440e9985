/*
 * Dispatches clicks on the diagnostics screen by an action code fixed at construction, running
 * with the fragment as receiver. Some codes expand or collapse a section's details text. Others
 * start or cancel protocol checks, requesting VPN permission before a check starts. Some open the
 * speed-test, GPS-mock or WebRTC screen in R.id.container with a back-stack entry, and one cycles
 * the services filter. Any code not listed falls through to the website-check section toggle.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.os.Bundle
import android.view.View
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.util.Protocol

class VpnDiagnosticsClickListener(
    val fragment: VpnDiagnosticsFragment,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(fragment) {
            when (action) {
                0 -> {
                    // Each section toggle flips its flag first, then either shows the details with
                    // a hide label or hides them with a show label, so the button text always
                    // names the next action.
                    sectionExpanded = !sectionExpanded
                    if (sectionExpanded) {
                        sectionDetailsText.visibility = View.VISIBLE
                        sectionDetailsButton.text = getString(R.string.diag_section_details_hide)
                    } else {
                        sectionDetailsText.visibility = View.GONE
                        sectionDetailsButton.text = getString(R.string.diag_section_details_show)
                    }
                }
                1 -> {
                    // The input text is passed as typed, with no trimming or emptiness check here.
                    val url = customUrlInput.text.toString()
                    presenter.onCheckWebsiteClicked(url)
                }
                2 -> {
                    // Clicking the protocol that is already selected cancels the running checks.
                    // Any other protocol first goes through requireVpnPermission with an action
                    // code: 1 here, 2 for SS and 4 for WG.
                    if (selectedProtocol == Protocol.OPENVPN) {
                        presenter.cancelChecks()
                    } else {
                        requireVpnPermission(VpnDiagnosticsFragmentAction(fragment, 1))
                    }
                }
                3 -> presenter.onMoreServicesClicked()
                4 -> {
                    if (selectedProtocol == Protocol.SS) {
                        presenter.cancelChecks()
                    } else {
                        requireVpnPermission(VpnDiagnosticsFragmentAction(fragment, 2))
                    }
                }
                5 -> {
                    if (selectedProtocol == Protocol.WG) {
                        presenter.cancelChecks()
                    } else {
                        requireVpnPermission(VpnDiagnosticsFragmentAction(fragment, 4))
                    }
                }
                // Code 6 always requests permission, with action code 3, and never cancels.
                6 -> requireVpnPermission(VpnDiagnosticsFragmentAction(fragment, 3))
                // Codes 7 to 9 each toggle the details of one protocol.
                7 -> toggleDetails(Protocol.OPENVPN)
                8 -> toggleDetails(Protocol.SS)
                9 -> toggleDetails(Protocol.WG)
                10 -> {
                    autoModeExpanded = !autoModeExpanded
                    if (autoModeExpanded) {
                        autoModeDetailsText.visibility = View.VISIBLE
                        autoModeDetailsButton.text = getString(R.string.diag_section_details_hide)
                    } else {
                        autoModeDetailsText.visibility = View.GONE
                        autoModeDetailsButton.text = getString(R.string.diag_section_details_show)
                    }
                }
                11 -> {
                    speedTestExpanded = !speedTestExpanded
                    if (speedTestExpanded) {
                        speedTestDetailsText.visibility = View.VISIBLE
                        speedTestDetailsButton.text = getString(R.string.diag_section_details_hide)
                    } else {
                        speedTestDetailsText.visibility = View.GONE
                        speedTestDetailsButton.text = getString(R.string.diag_section_details_show)
                    }
                }
                12 -> {
                    // A blank or whitespace-only testServer becomes null before normalizeUrl, and
                    // a null result is stored under librespeed_base_url as an empty string.
                    val baseUrl = DiagnosticsSpeedTestConfig.normalizeUrl(
                        settingPreferences.adSettings?.testServer?.trim()?.takeIf { it.isNotEmpty() }
                    )
                    val args = Bundle().apply {
                        putString("librespeed_base_url", baseUrl.orEmpty())
                    }
                    // This local val shadows the listener's fragment property only inside this
                    // branch. parentFragmentManager still resolves on the with receiver, the
                    // diagnostics fragment.
                    val fragment = SpeedTestFragment().apply { arguments = args }
                    // replace together with addToBackStack lets Back return to the diagnostics
                    // screen.
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("SpeedTest")
                        .commit()
                }
                13 -> {
                    // Same navigation as the speed test, with no arguments and the back-stack name
                    // GpsMock.
                    val fragment = GpsMockFragment()
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("GpsMock")
                        .commit()
                }
                14 -> {
                    webrtcExpanded = !webrtcExpanded
                    if (webrtcExpanded) {
                        webrtcDetailsText.visibility = View.VISIBLE
                        webrtcDetailsButton.text = getString(R.string.diag_section_details_hide)
                    } else {
                        webrtcDetailsText.visibility = View.GONE
                        webrtcDetailsButton.text = getString(R.string.diag_section_details_show)
                    }
                }
                15 -> {
                    // The WebRTC screen opens only while App.isConnected is true; otherwise a
                    // message is shown and nothing is navigated.
                    if (App.isConnected) {
                        val webRtcFragment = WebRtcCheckFragment()
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.container, webRtcFragment)
                            .addToBackStack("WebRtcCheck")
                            .commit()
                    } else {
                        showMessage(requireActivity(), R.string.title_vpn_connection_required)
                    }
                }
                16 -> {
                    servicesExpanded = !servicesExpanded
                    if (servicesExpanded) {
                        servicesDetailsText.visibility = View.VISIBLE
                        servicesDetailsButton.text = getString(R.string.diag_section_details_hide)
                    } else {
                        servicesDetailsText.visibility = View.GONE
                        servicesDetailsButton.text = getString(R.string.diag_section_details_show)
                    }
                }
                17 -> presenter.onCheckServicesClicked()
                18 -> {
                    // Cycle the filter to the next category that has results, or back to 1
                    val results = serviceResults
                    servicesFilterMode = when (servicesFilterMode) {
                        // Only the next level is checked before jumping. Example: in mode 1 with
                        // results only at levels 3 and 4, no level-2 entry exists, so the mode
                        // becomes 3. With no results at all, 1 goes to 3 and 3 back to 1, while 2
                        // goes to 4 and 4 to 1.
                        1 -> if (results.isEmpty() || results.values.none { it.service.level == 2 }) 3 else 2
                        2 -> if (results.isEmpty() || results.values.none { it.service.level == 3 }) 4 else 3
                        3 -> if (results.isEmpty() || results.values.none { it.service.level == 4 }) 1 else 4
                        else -> 1
                    }
                    // The display is refreshed after the mode change so the shown list follows the
                    // new filter.
                    updateServicesDisplay()
                }
                else -> {
                    // Any action code not matched above, including values above 18, toggles the
                    // website-check section.
                    websiteCheckExpanded = !websiteCheckExpanded
                    if (websiteCheckExpanded) {
                        websiteCheckDetailsText.visibility = View.VISIBLE
                        websiteCheckDetailsButton.text = getString(R.string.diag_section_details_hide)
                    } else {
                        websiteCheckDetailsText.visibility = View.GONE
                        websiteCheckDetailsButton.text = getString(R.string.diag_section_details_show)
                    }
                }
            }
        }
    }
}
