/*
 * Changes settings through SettingsActivity's list as a user would, then calls
 * AppSettings.loadSettings and checks that it loads the values the screen saved. click taps a
 * preference's row, and choose also picks an entry in the list dialog that the tap opens.
 */
package ru.dornezo.zflasheravr;

import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AppSettings;
import ru.dornezo.zflasheravr.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen writes what AppSettings.loadSettings reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Taps the preference's row in the settings list, as the user does.
     */
    static void click(PreferenceActivity activity, String key) {
        // Idles first so the list's rows exist before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = activity.findPreference(key);
        // An unknown key fails here, before the row search, which would otherwise tap nothing.
        assertNotNull(key, preference);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference found by key.
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(PreferenceActivity activity, String key, int index) {
        click(activity, key);
        // The latest alert dialog is the one the tap opened, listing the preference's entries.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void valuesSetThereAreLoaded() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(activity.findPreference("donate"));
        // One tap on each check box leaves both values false after loading.
        click(activity, "iKeepScreenOn");
        click(activity, "bInversionFuses");
        choose(activity, "iBitclock", 2);
        choose(activity, "iReadFormat", 2);
        choose(activity, "iLogLevel", 2);

        AppSettings.loadSettings(activity);
        assertFalse(AppSettings.keepScreenOn);
        assertFalse(AppSettings.inversionFuses);
        // The expected value is read from the preference's own entry values at index 2, not
        // written out here.
        assertEquals(((ListPreference) activity.findPreference("iBitclock")).getEntryValues()[2],
                AppSettings.bitClock);
        // Entry 2 of iReadFormat loads as 'r'.
        assertEquals('r', AppSettings.readFormat);
        // The chosen entry value is a string, and loadSettings turns it into the byte held in
        // logLevel.
        assertEquals(Byte.parseByte(((ListPreference) activity.findPreference("iLogLevel")).getEntryValues()[2]
                .toString()), AppSettings.logLevel);
    }
}
