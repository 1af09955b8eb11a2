/*
 * Opens the action options dialog by tapping the Main tab's description. Each test checks which
 * controls the dialog shows for the current programmer and action, what confirming it stores in
 * AppSettings, and how the description changes. Each test starts MainActivity through start, which
 * keeps the controller for tearDown, and confirms the dialog through ok, which idles so the
 * description is redrawn before it is read.
 */
package ru.dornezo.zflasheravr;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppSettings;
import ru.dornezo.zflasheravr.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The action options dialog opened by tapping the description on the Main tab.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {

    /**
     * Set by start, which every test calls, so tearDown reads it without a null check.
     */
    private ActivityController<MainActivity> controller;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String description(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvDescribe)).getText().toString();
    }

    /**
     * The click is handled through the main looper. After idle, the newest dialog is the options
     * dialog.
     */
    private static AlertDialog openOptions(MainActivity activity) {
        activity.findViewById(R.id.tvDescribe).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Confirming writes the dialog's choices, and idle lets the description update before it is
     * read.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void baudRateForSerialProgrammerIsShownAndKeptOverRestart() {
        MainActivity activity = start();
        // Arduino is a serial programmer, so the dialog shows its baud-rate spinner.
        activity.selectProgrammer(avrdude.findProgrammer("arduino"));

        AlertDialog dialog = openOptions(activity);
        Spinner baud = dialog.findViewById(R.id.spnBaudrate);
        assertEquals(View.VISIBLE, baud.getVisibility());
        // Finds the "115200" entry by its string value rather than by a fixed index.
        for (int i = 0; i < baud.getCount(); i++) {
            if ("115200".equals(baud.getItemAtPosition(i)))
                baud.setSelection(i);
        }
        ok(dialog);
        assertTrue(description(activity), description(activity).contains("115200"));

        controller.pause().stop().destroy();
        // A new process starts with the field's default; only the saved setting brings it back.
        AppSettings.baudRate = "0";
        // Unlike start in MainActivityTest, start here does not idle. The idle that follows runs
        // the activity's posted work before the restored rate is checked.
        MainActivity next = start();
        idle();
        assertEquals("115200", AppSettings.baudRate);
        assertTrue(description(next), description(next).contains("115200"));
    }

    @Test
    public void readOffersFileFormat() {
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spnAction)).setSelection(1);
        idle();

        AlertDialog dialog = openOptions(activity);
        // With action 1 selected, the baud-rate and erase controls are hidden, and only the file
        // format is offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.spnBaudrate).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cbDisableErase).getVisibility());
        Spinner format = dialog.findViewById(R.id.spnFileFormat);
        assertEquals(View.VISIBLE, format.getVisibility());
        format.setSelection(1);
        ok(dialog);
        // Format index 1 stores 's', and the description shows that format's name from
        // R.array.file_format.
        assertEquals('s', AppSettings.readFormat);
        assertTrue(description(activity), description(activity).contains(
                activity.getResources().getStringArray(R.array.file_format)[1]));
    }

    @Test
    public void writeOffersEraseVerifyAndForce() {
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spnAction)).setSelection(0);
        idle();
        // Set after idle and before the dialog opens, so the dialog starts from bit 1 set, which
        // it shows as no-verify checked.
        AppSettings.flags = 1;

        AlertDialog dialog = openOptions(activity);
        assertEquals(View.GONE, dialog.findViewById(R.id.spnFileFormat).getVisibility());
        CheckBox noVerify = dialog.findViewById(R.id.cbDisableVerify);
        assertTrue(noVerify.isChecked());
        noVerify.setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.cbDisableErase)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cbForce)).setChecked(true);
        ok(dialog);
        // Unchecking no-verify clears bit 1, and the other two boxes give 2 | 4 = 6. The
        // description then names force and verify but not flash erase.
        assertEquals(2 | 4, AppSettings.flags);
        String desc = description(activity);
        assertTrue(desc, desc.contains(activity.getString(R.string.force)));
        assertTrue(desc, desc.contains(activity.getString(R.string.verify)));
        assertFalse(desc, desc.contains(activity.getString(R.string.flash_erase)));
    }
}
