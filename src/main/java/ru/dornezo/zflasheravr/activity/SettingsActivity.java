/*
 * Builds the settings screen from the settings XML resource and hooks its donate preference to a
 * DonationManager dialog, whose callback may switch debug mode through AppSettings.
 */
package ru.dornezo.zflasheravr.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import ru.dornezo.zflasheravr.R;

import app.core.DonationCallback;
import app.core.DonationManager;
import app.settings.AppSettings;

/**
 * The preferences read by AppSettings.loadSettings, plus the Donate entry.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity; the annotation silences that
     * warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        findPreference("donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new DonationManager(SettingsActivity.this, true, new DonationCallback() {
                    @Override
                    public void onDonationResult(String sku, boolean itemPurchased) {
                        // Only a non-null product id with itemPurchased false reaches enableDebug,
                        // which then receives true; a null id or a true flag changes nothing.
                        if (sku != null && !itemPurchased) {
                            AppSettings.enableDebug(getApplicationContext(), !itemPurchased);
                        }
                    }
                }).showDonateDialog();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
