/*
 * Checks donations under Robolectric from both ends. The Donate entry in SettingsActivity opens a
 * list dialog of product ids whose OK path leaves debug mode off. A purchase recorded through d_2
 * before MainActivity runs turns debug mode on across a full start and stop. BillingActivity hands
 * the very Intent it was started with to BillingManager.getInstance().lastIntent.
 */
package ru.dornezo.zflasheravr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.billingclient.api.d_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.AppSettings;
import billing.BillingManager;
import ru.dornezo.zflasheravr.activity.BillingActivity;
import ru.dornezo.zflasheravr.activity.MainActivity;
import ru.dornezo.zflasheravr.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Donate dialog and purchases restored at start; BillingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {

    /**
     * The unlock lives in a static field: start and end every test locked, from empty settings.
     */
    @Before
    @After
    public void lock() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so loadSettings reads the cleared preferences rather than
        // stale values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        AppSettings.loadSettings(context);
    }

    @Test
    public void donateListsProductsAndEndsUnpaid() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Taps the donate preference through SettingsTest's click helper, which opens the donation
        // dialog.
        SettingsTest.click(activity, "donate");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        ListAdapter adapter = list.getAdapter();
        List<Object> products = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            products.add(adapter.getItem(i));
        // The dialog must list exactly these three ids in this order.
        assertEquals(Arrays.asList("zflasher_donate_1", "zflasher_donate_5", "zflasher_donate_10"), products);

        // Position 1 picks the second product, zflasher_donate_5.
        list.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers whatever the OK button posted before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.isDebugMode());
        // A null latest toast means no toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedPurchaseUnlocksAtStart() {
        // Registered before the activity is built, so the purchase is seen during startup.
        d_2.addOwnedPurchase("zflasher_donate_5", "token-17", false);
        // The check runs after destroy, so the unlock must outlast the activity.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(AppSettings.isDebugMode());
    }

    @Test
    public void billingActivityHandsItsIntentOn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class)
                .putExtra("token", "token-18");
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        // assertSame requires the same Intent object, not an equal copy.
        assertSame(activity.getIntent(), BillingManager.getInstance().lastIntent);
        assertEquals("token-18", BillingManager.getInstance().lastIntent.getStringExtra("token"));
    }
}
