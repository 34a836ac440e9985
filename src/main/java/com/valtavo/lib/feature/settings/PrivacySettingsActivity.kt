/*
 * Lets the user view and change five consent choices, each shown as a row with a title, a
 * description and a switch. onCreate injects preferences, fills the rows, shows the privacy
 * options button and its explanation text only when the consent manager requires it, attaches a
 * listener to every switch, and finally loads the stored states. Any user change to a switch sends
 * all five current values to ConsentModeHelper.applyConsent. The updatingSwitches flag keeps the
 * programmatic load from doing the same.
 */
package com.valtavo.lib.feature.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.valtavo.lib.CallbackDispatcher
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.consent.ConsentModeHelper
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager
import dagger.android.AndroidInjection
import javax.inject.Inject

class PrivacySettingsActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_STATE = 0
    }

    @Inject lateinit var preferences: SettingPreferences

    lateinit var privacyOptionsButton: Button
    lateinit var privacyOptionsText: TextView
    /**
     * True only while loadSwitchStates writes the switches, so applyConsent ignores the changes
     * those writes trigger.
     */
    var updatingSwitches = false

    lateinit var analyticsSwitch: SwitchCompat
    lateinit var analyticsStorageSwitch: SwitchCompat
    lateinit var adStorageSwitch: SwitchCompat
    lateinit var adUserDataSwitch: SwitchCompat
    lateinit var adPersonalizationSwitch: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so preferences is already set when any later code
        // reads it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy_settings_card)

        // Lets the content draw behind the system bars; the insets listener on root then supplies
        // the padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
        val root = findViewById<View>(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(root, CallbackDispatcher(18))
        // Requests insets now, so the listener runs at once instead of waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.delegate.setSupportActionBar(toolbar)
        if (this.supportActionBar != null) { this.supportActionBar!!.setDisplayHomeAsUpEnabled(true) }
        toolbar.setNavigationOnClickListener(PrivacySettingsClickListener(this, 0))

        privacyOptionsButton = findViewById<Button>(R.id.button_manage_consent)
        privacyOptionsText = findViewById<TextView>(R.id.text_why_consent)

        // Each row layout reuses the child ids title, description and switch_widget, so lookups
        // are scoped to the row view.
        setupRow(
            row = R.id.row_analytics,
            title = R.string.consent_firebase_analytics,
            desc = R.string.consent_firebase_analytics_desc
        )

        setupRow(
            row = R.id.row_analytics_storage,
            title = R.string.consent_analytics_storage,
            desc = R.string.consent_analytics_storage_desc
        )

        setupRow(
            row = R.id.row_ad_storage,
            title = R.string.consent_ad_storage,
            desc = R.string.consent_ad_storage_desc
        )

        setupRow(
            row = R.id.row_ad_user_data,
            title = R.string.consent_ad_user_data,
            desc = R.string.consent_ad_user_data_desc
        )

        setupRow(
            row = R.id.row_ad_personalization,
            title = R.string.consent_ad_personalization,
            desc = R.string.consent_ad_personalization_desc
        )

        analyticsSwitch = findSwitch(R.id.row_analytics)
        analyticsStorageSwitch = findSwitch(R.id.row_analytics_storage)
        adStorageSwitch = findSwitch(R.id.row_ad_storage)
        adUserDataSwitch = findSwitch(R.id.row_ad_user_data)
        adPersonalizationSwitch = findSwitch(R.id.row_ad_personalization)

        // When consent is not required, both the button and the text are hidden; when it is
        // required, the button shows and the text is decided below.
        if (GoogleMobileAdsConsentManager.isConsentRequired()) {
            privacyOptionsButton.visibility = View.VISIBLE
        } else {
            privacyOptionsButton.visibility = View.GONE
            privacyOptionsText.visibility = View.GONE
        }

        // Hide "Why..." text unless privacy options are required
        val shouldHideText = if (!GoogleMobileAdsConsentManager.isConsentRequired()) {
            true
        } else {
            try {
                val consentInfo = UserMessagingPlatform.getConsentInformation(GoogleMobileAdsConsentManager.appContext)
                val status = consentInfo.getPrivacyOptionsRequirementStatus()
                // Example: consent is required but the status is NOT_REQUIRED, giving true, so the
                // text is hidden while the button stays visible; only REQUIRED keeps the text.
                status != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            } catch (e: Exception) {
                true // Hide if any error
            }
        }

        if (shouldHideText) {
            privacyOptionsText.visibility = View.GONE
        }

        privacyOptionsButton.setOnClickListener(PrivacySettingsClickListener(this, 1))

        privacyOptionsText.setOnClickListener(PrivacySettingsClickListener(this, 2))

        // Each switch triggers a full reapply instead of writing only its own value, so all five
        // states are always sent together.
        analyticsSwitch.setOnCheckedChangeListener { _, _ -> applyConsent() }

        analyticsStorageSwitch.setOnCheckedChangeListener { _, _ -> applyConsent() }

        adStorageSwitch.setOnCheckedChangeListener { _, _ -> applyConsent() }

        adUserDataSwitch.setOnCheckedChangeListener { _, _ -> applyConsent() }

        adPersonalizationSwitch.setOnCheckedChangeListener { _, _ -> applyConsent() }

        // Runs after the listeners are attached; the updatingSwitches guard is what stops this
        // load from calling applyConsent five times.
        loadSwitchStates()
    }

    fun loadSwitchStates() {
        updatingSwitches = true

        // Analytics defaults to on when nothing is stored, while the four consent types default to
        // off.
        analyticsSwitch.isChecked = preferences.prefs.getBoolean("key_firebase_analytics_enabled", true)

        // Load current consent states from SharedPreferences
        analyticsStorageSwitch.isChecked = preferences.prefs.getBoolean("key_consent_analytics_storage", false)
        adStorageSwitch.isChecked = preferences.prefs.getBoolean("key_consent_ad_storage", false)
        adUserDataSwitch.isChecked = preferences.prefs.getBoolean("key_consent_ad_user_data", false)
        adPersonalizationSwitch.isChecked = preferences.prefs.getBoolean("key_consent_ad_personalization", false)

        // Cleared after the last write, so later user taps reach applyConsent.
        updatingSwitches = false

    }

    fun setupRow(row: Int, title: Int, desc: Int) {
        val rowView = findViewById<View>(row)
        rowView.findViewById<TextView>(R.id.title).setText(title)
        rowView.findViewById<TextView>(R.id.description).setText(desc)
    }

    /**
     * Returns the switch inside the given row; onCreate fills the five switch fields through this.
     */
    fun findSwitch(row: Int): SwitchCompat {
        return findViewById<View>(row).findViewById<SwitchCompat>(R.id.switch_widget)
    }

    fun applyConsent() {
        // Returns early during loadSwitchStates; otherwise it reads every switch and passes the
        // values positionally in the order analytics, analytics storage, ad storage, ad user data,
        // ad personalization.
        if (updatingSwitches) return

        val fbAnalytics = analyticsSwitch.isChecked
        val fbAnalyticsStorage = analyticsStorageSwitch.isChecked
        val fbAdStorage = adStorageSwitch.isChecked
        val fbAdUserData = adUserDataSwitch.isChecked
        val fbAdPersonalization = adPersonalizationSwitch.isChecked

        ConsentModeHelper.applyConsent(
            fbAnalytics,
            fbAnalyticsStorage,
            fbAdStorage,
            fbAdUserData,
            fbAdPersonalization
        )
    }

}
