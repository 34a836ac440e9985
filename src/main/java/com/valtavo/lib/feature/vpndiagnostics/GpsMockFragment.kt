package com.valtavo.lib.feature.vpndiagnostics

import android.Manifest
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.checkbox.MaterialCheckBox
import com.valtavo.lib.R
import com.valtavo.lib.VpnSystemUtils
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import java.util.Locale

class GpsMockFragment : BaseFragment() {

    companion object {
        val presetLatitudes = doubleArrayOf(
            50.4501, 52.2297, 52.520008, 48.8566, 51.5074,
            41.9028, 40.4168, 52.3676, 41.0082, 40.7128
        )
        val presetLongitudes = doubleArrayOf(
            30.5234, 21.0122, 13.404954, 2.3522, -0.1278,
            12.4964, -3.7038, 4.9041, 28.9784, -74.006
        )

        fun createMockLocation(
            provider: String,
            lat: Double,
            lng: Double,
            accuracyM: Float,
            satellites: Int,
            visibleSatellites: Int
        ): Location {
            // Accuracy is clamped to at least 1 m, so zero or negative input still yields a
            // positive accuracy.
            val accuracyValue = if (accuracyM < 1f) 1f else accuracyM
            return Location(provider).apply {
                latitude = lat
                longitude = lng
                accuracy = accuracyValue
                altitude = 0.0
                time = System.currentTimeMillis()
                // The elapsed-realtime timestamp is set alongside wall time because a test
                // location without it can be rejected as incomplete.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                speed = 0f
                bearing = 0f
                // Speed, bearing and vertical accuracy setters exist only from API 26, so older
                // devices get position and horizontal accuracy only.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    VpnSystemUtils.setSpeedAccuracy(this)
                    VpnSystemUtils.setLocationBearingAccuracy(this)
                    verticalAccuracyMeters = accuracyValue
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Existing extras are reused so keys already on the location survive; the
                    // satellite counts and accuracy are added on top.
                    val b = extras ?: Bundle()
                    b.putInt("satellites", satellites)
                    b.putInt("vSatellites", visibleSatellites)
                    b.putFloat("accuracy", this.accuracy)
                    extras = b
                }
            }
        }
    }

    lateinit var spinnerPreset: Spinner
    lateinit var etLat: EditText
    lateinit var etLng: EditText
    lateinit var etDuration: EditText
    lateinit var checkboxRealistic: MaterialCheckBox
    lateinit var btnPickMap: TextView
    lateinit var btnStart: Button
    lateinit var btnStop: Button
    lateinit var tvStatus: TextView
    lateinit var tvCurrent: TextView
    lateinit var tvMockAppStatus: TextView
    lateinit var btnDevSettings: Button
    lateinit var btnInstructions: TextView
    lateinit var tvInstructions: TextView

    val handler = Handler(Looper.getMainLooper())
    /**
     * Test provider names currently registered; stopMocking disables and removes each one and then
     * empties the list.
     */
    val mockProviders = ArrayList<String>()
    var tickTask: GpsMockTickRunnable? = null
    /**
     * Deadline in SystemClock.elapsedRealtime() milliseconds, which the tick compares against so
     * wall-clock changes do not shorten or extend a run.
     */
    var endTime: Long = 0L
    var mockLatitude: Double = 0.0
    var mockLongitude: Double = 0.0
    /**
     * Read by the permission callback so a grant only restarts mocking when a run was requested.
     */
    var running: Boolean = false

    val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val ok = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // A denial always shows the error, while a grant restarts mocking only if a run was
        // pending.
        if (ok && running) {
            startMocking()
        } else if (!ok) {
            tvStatus.text = getString(R.string.gps_error_location_permission)
        }
    }

    fun hasLocationPermission(): Boolean {
        val ctx = context ?: return false
        // Fine or coarse is enough, as in the permission callback: a user may grant only
        // approximate location.
        return ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    fun isMockLocationEnabled(): Boolean {
        return try {
            val ops = requireContext().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // From API 29 the unsafe no-throw check is used; older releases use the deprecated
            // checkOp.
            val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                 ops.unsafeCheckOpNoThrow(
                     AppOpsManager.OPSTR_MOCK_LOCATION,
                     android.os.Process.myUid(),
                     requireContext().packageName
                 )
            } else {
                @Suppress("deprecation")
                ops.checkOp(
                    AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(),
                    requireContext().packageName
                )
            }
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) {
            // Any failure, including a missing context, is reported as mock location being
            // disabled.
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun updateCurrentLocation() {
        // Views may already be gone when this runs after the fragment is detached.
        if (!isAdded) return
        if (!hasLocationPermission()) {
            tvCurrent.text = getString(R.string.gps_location_permission_required)
            return
        }
        val lm = requireContext().getSystemService(LocationManager::class.java) ?: return
        // Tries GPS, then network, then passive, and shows the first last-known fix found.
        val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        tvCurrent.text = if (loc != null) {
            getString(R.string.gps_current_format, loc.latitude, loc.longitude)
        } else {
            getString(R.string.gps_no_location_accessible)
        }
    }

    fun updateMockAppStatus() {
        if (!isAdded) return
        val enabled = isMockLocationEnabled()
        tvMockAppStatus.text = if (enabled) getString(R.string.gps_mock_app_enabled) else getString(R.string.gps_mock_app_disabled)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_gps_mock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        spinnerPreset = view.findViewById(R.id.spinner_preset)
        etLat = view.findViewById(R.id.et_lat)
        etLng = view.findViewById(R.id.et_lng)
        etDuration = view.findViewById(R.id.et_duration)
        checkboxRealistic = view.findViewById(R.id.checkbox_realistic)
        btnPickMap = view.findViewById(R.id.btn_pick_map)
        btnStart = view.findViewById(R.id.btn_start)
        btnStop = view.findViewById(R.id.btn_stop)
        tvStatus = view.findViewById(R.id.tv_status)
        tvCurrent = view.findViewById(R.id.tv_current)
        tvMockAppStatus = view.findViewById(R.id.tv_mock_app_status)
        btnDevSettings = view.findViewById(R.id.btn_dev_settings)
        btnInstructions = view.findViewById(R.id.btn_instructions)
        tvInstructions = view.findViewById(R.id.tv_instructions)
        tvInstructions.visibility = View.GONE

        val placeNames = resources.getStringArray(R.array.gps_mock_place_names)
        // A size mismatch is only logged; the bounds check in onItemSelected keeps a short
        // coordinate array from being indexed past its end.
        if (placeNames.size != presetLatitudes.size || presetLatitudes.size != presetLongitudes.size) {
            Log.e("GpsMockFragment", "gps_mock_place_names count must match PRESET_LAT/PRESET_LNG")
        }
        val spinnerItems = ArrayList<String>(placeNames.size + 1).apply {
            add(getString(R.string.gps_mock_preset_header))
            addAll(placeNames)
        }
        val spinnerAdapter = ArrayAdapter(requireContext(), R.layout.item_spinner_compact, spinnerItems)
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown_compact)
        spinnerPreset.adapter = spinnerAdapter
        spinnerPreset.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selected: View?, position: Int, id: Long) {
                // Position 0 is the header entry, presets start at 1
                if (position <= 0) return
                // The spinner holds a header plus the place names, so spinner position 3 maps to
                // preset index 2.
                val i = position - 1
                if (i < 0 || i >= presetLatitudes.size) return
                // Locale.US keeps the decimal separator a dot, so the text still parses where the
                // default locale uses a comma.
                etLat.setText(String.format(Locale.US, "%.6f", presetLatitudes[i]))
                etLng.setText(String.format(Locale.US, "%.6f", presetLongitudes[i]))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val prefs = requireContext().getSharedPreferences("gps_mock_prefs", Context.MODE_PRIVATE)
        // The fallback repeats the default because getString is declared to return a nullable
        // value.
        etLat.setText(prefs.getString("lat", "50.4501") ?: "50.4501")
        etLng.setText(prefs.getString("lng", "30.5234") ?: "30.5234")
        etDuration.setText(prefs.getInt("duration", 60).toString())
        checkboxRealistic.isChecked = prefs.getBoolean("realistic", true)

        btnPickMap.setOnClickListener { showMapPickerDialog() }
        btnStart.setOnClickListener { startMocking() }
        btnStop.setOnClickListener { GpsMockClickListener(this, 2).onClick(it) }
        btnDevSettings.setOnClickListener { openDeveloperSettings() }
        btnInstructions.setOnClickListener { showInstructionsDialog() }

        updateMockAppStatus()
        updateCurrentLocation()
    }

    override fun onResume() {
        super.onResume()
        updateMockAppStatus()
        if (hasLocationPermission()) updateCurrentLocation()
        (activity as? NavigationActivity)?.setBackNavigationMode(true)
    }

    override fun onPause() {
        super.onPause()
        (activity as? NavigationActivity)?.setBackNavigationMode(false)
    }

    override fun onDestroyView() {
        // Stops the tick and removes the test providers before the views it writes to are
        // destroyed.
        stopMocking(null)
        super.onDestroyView()
    }

    // The bodies of these actions are GpsMockClickListener's.
    fun showMapPickerDialog() = GpsMockClickListener(this, 0).onClick(requireView())

    fun startMocking() = GpsMockClickListener(this, 1).onClick(requireView())

    fun openDeveloperSettings() = GpsMockClickListener(this, 3).onClick(requireView())

    fun showInstructionsDialog() = GpsMockClickListener(this, 4).onClick(requireView())

    fun stopMocking(@StringRes statusMessageResId: Int?) {
        val run = tickTask
        // Removing pending callbacks first keeps a queued tick from posting again after the stop.
        if (run != null) handler.removeCallbacks(run)
        tickTask = null
        // Button and status updates are skipped once the fragment is detached, but provider
        // cleanup below still runs.
        if (isAdded) {
            btnStart.isEnabled = true
            btnStop.isEnabled = false
            statusMessageResId?.let { tvStatus.text = getString(it) }
        }
        if (mockProviders.isNotEmpty()) {
            val lm = context?.getSystemService(LocationManager::class.java)
            lm?.let {
                // The list is copied and cleared before removal, so a second call, or a tick that
                // is still running, sees no providers.
                val providers = mockProviders.toList()
                mockProviders.clear()
                providers.forEach { p ->
                    try {
                        it.setTestProviderEnabled(p, false)
                        it.removeTestProvider(p)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
