/*
 * Handles the clicks of a GPS mock screen, with kind picking one of five actions: show the entered
 * point in a maps app, start mocking, stop, open developer settings, or toggle the instructions.
 * Starting saves the form, then checks permission, the mock-location setting, the coordinates and
 * the duration in that order, and each failed check ends the click with a message. After that it
 * registers the first usable test provider, stores the target and end time on the fragment and
 * posts a GpsMockTickRunnable on the fragment's handler. All state lives on the fragment, and this
 * listener keeps none of its own.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import com.valtavo.lib.R

internal class GpsMockClickListener(
    private val fragment: GpsMockFragment,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        with(fragment) {
            when (kind) {
                0 -> {
                    val latStr = etLat.text.toString().trim()
                    val lngStr = etLng.text.toString().trim()
                    // Blank or non-numeric fields fall back to fixed coordinates here, while
                    // starting rejects them instead.
                    val lat = latStr.toDoubleOrNull() ?: 50.4501
                    val lng = lngStr.toDoubleOrNull() ?: 30.5234
                    val label = getString(R.string.gps_marker_title)
                    // The label is URL-encoded so that spaces or parentheses in the string do not
                    // break the q part of the geo URI.
                    val gmmIntentUri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    try {
                        startActivity(mapIntent)
                    } catch (e: ActivityNotFoundException) {
                        // This path is taken when no installed app handles a geo view intent.
                        showMessage(requireActivity(), R.string.state_maps_missing)
                    }
                }

                1 -> {
                    val ctx = requireContext()
                    // The form is saved before any check, so the entered values persist even when
                    // a later check stops the start; a duration that does not parse is stored as
                    // 60.
                    ctx.getSharedPreferences("gps_mock_prefs", Context.MODE_PRIVATE).edit()
                        .putString("lat", etLat.text?.toString()?.trim() ?: "")
                        .putString("lng", etLng.text?.toString()?.trim() ?: "")
                        .putInt(
                            "duration",
                            etDuration.text.toString().toIntOrNull() ?: 60
                        )
                        .putBoolean("realistic", checkboxRealistic.isChecked)
                        .apply()
                    // Without location permission the system request is launched and this press
                    // ends, so mocking never starts from the same click.
                    if (!hasLocationPermission()) {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                        showMessage(requireActivity(), R.string.state_need_location)
                        return
                    }
                    // When the fragment reports mock locations as off, nothing is registered and
                    // the status line says so.
                    if (!isMockLocationEnabled()) {
                        tvStatus.text = getString(R.string.state_mock_off)
                        showMessage(requireActivity(), R.string.state_mock_off)
                        return
                    }
                    val latVal = etLat.text.toString().trim().toDoubleOrNull()
                    val lngVal = etLng.text.toString().trim().toDoubleOrNull()
                    // Both ranges are inclusive: lat 90 and lng -180 pass, while lat 48.8 with lng
                    // 181 fails on the longitude.
                    if (latVal == null || lngVal == null || latVal !in -90.0..90.0 || lngVal !in -180.0..180.0) {
                        showMessage(requireActivity(), R.string.error_invalid_coordinates)
                        return
                    }
                    val dur =
                        etDuration.text.toString().trim().toIntOrNull()?.takeIf { it in 1..86400 }
                    if (dur == null) {
                        showMessage(requireActivity(), R.string.error_invalid_seconds)
                        return
                    }
                    val lm = ctx.getSystemService(LocationManager::class.java) ?: run {
                        showMessage(requireActivity(), R.string.error_location_service_unavailable)
                        return
                    }
                    // The list is cleared first so that it records only the provider chosen by
                    // this start.
                    mockProviders.clear()
                    // The first provider that can be registered as a test provider is used
                    val provider = listOf("gps", "network", "vpn_lib_mock").firstOrNull { name ->
                        try {
                            // setTestProviderEnabled runs for a provider that is newly added or
                            // already registered; any exception from it, or one other than
                            // IllegalArgumentException from addTestProvider, is logged and the
                            // next name is tried.
                            try {
                                lm.addTestProvider(name, false, false, false, false, false, true, true, 1, 1)
                            } catch (e: IllegalArgumentException) {
                                // Provider is already registered
                            }
                            lm.setTestProviderEnabled(name, true)
                            true
                        } catch (e: Exception) {
                            Log.e("GpsMockFragment", "enableTestProviderLikeNavigationSample($name)", e)
                            false
                        }
                    }
                    if (provider != null) {
                        mockProviders.add(provider)
                        mockLatitude = latVal
                        mockLongitude = lngVal
                        val now = SystemClock.elapsedRealtime()
                        // elapsedRealtime is in milliseconds, so a 60 s duration gives endTime =
                        // now + 60000.
                        endTime = now + dur * 1000L
                        // A tick loop left from an earlier start is cancelled so that two loops
                        // never run at once.
                        tickTask?.let { handler.removeCallbacks(it) }
                        val runnable = GpsMockTickRunnable(fragment, lm)
                        tickTask = runnable
                        // Start stays disabled until mocking stops, which keeps a second start
                        // from replacing the running loop.
                        btnStart.isEnabled = false
                        btnStop.isEnabled = true
                        tvStatus.text = getString(
                            R.string.status_mocking,
                            getString(
                                R.string.target_format,
                                mockLatitude,
                                mockLongitude
                            ),
                            dur
                        )
                        // The fields above are all set before this post, so the first tick, which
                        // runs after this click returns, sees the new target and end time.
                        handler.post(runnable)
                    } else {
                        Log.e("GpsMockFragment", "ensureMockProviders: none registered")
                        showMessage(requireActivity(), R.string.error_location_service_unavailable)
                    }
                }

                2 -> {
                    stopMocking(R.string.gps_mock_status_stopped)
                }

                3 -> {
                    try {
                        // When the developer settings screen cannot be opened, the general
                        // settings screen is tried, and a failure there is ignored.
                        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    } catch (e: ActivityNotFoundException) {
                        try {
                            startActivity(Intent(Settings.ACTION_SETTINGS))
                        } catch (e: Exception) {
                        }
                    }
                }

                else -> {
                    // In this branch the running flag only tracks whether the instructions are
                    // shown.
                    running = !running
                    tvInstructions.visibility = if (running) View.VISIBLE else View.GONE
                    btnInstructions.text =
                        if (running) getString(R.string.hide_instructions) else getString(R.string.show_instructions)
                }
            }
        }
    }
}
