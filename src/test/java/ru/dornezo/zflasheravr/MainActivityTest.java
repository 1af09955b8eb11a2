/*
 * Drives MainActivity under Robolectric through its start, programmer picker, USB attach, Main tab
 * spinners, Fuses buttons, log and menu, and checks what it shows and what it saves to the default
 * shared preferences. Each test builds the activity through start, which keeps the controller so
 * tearDown can destroy it. Tests that check saved preferences destroy the activity themselves
 * first, because the values are only asserted after pause, stop and destroy have run. AppSettings
 * fields and the avrdude lists are static, so setUp resets the log level and tests read
 * programmers back through avrdude.
 */
package ru.dornezo.zflasheravr;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import ru.dornezo.zflasheravr.activity.MainActivity;
import ru.dornezo.zflasheravr.activity.SettingsActivity;
import ru.dornezo.zflasheravr.fragment.MainActivityFuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, programmer picker, USB attach, the Main tab's spinners, the log and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;
    /**
     * Stays null when a test never calls start, and tearDown then skips it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppSettings fields are static and outlive a test, so the log level is reset here; the
        // log test raises it to 2.
        AppSettings.logLevel = 1;
    }

    private MainActivity start() {
        // setup() runs create, start and resume. The idle that follows runs whatever those posted
        // to the main looper, so the tabs and spinners are filled before the test looks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        // The isDestroyed check covers tests that already destroyed the activity to flush
        // preferences, so the activity is never destroyed twice.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Robolectric's paused main looper runs posted work only when asked. Tests call this after
     * each selection so spinner listeners and dialogs have acted before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a device with 9025 and 67 as its ids; avrdude selects the arduino programmer for it,
     * as usbAttachSelectsMatchingProgrammerAndUpdateDropsIt shows, and RulesTest reuses it.
     */
    static UsbDevice arduinoUno() {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 9025, 67, 2, 0, 0, "Arduino", "Uno", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * The action bar's custom view shows the selected programmer's id as its title, for example
     * "usbasp" after that programmer is picked.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.nTitle)).getText().toString();
    }

    /**
     * Spinner items are Part, Memory or other objects. This matches a Part by partId, a Memory by
     * memName and anything else by toString, so "m328p" finds the part whose display name is
     * "ATmega328P".
     */
    private static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String s = item instanceof Part ? ((Part) item).partId
                    : item instanceof Memory ? ((Memory) item).memName : item.toString();
            if (s.equals(text))
                return i;
        }
        // Throwing instead of returning -1 makes a missing item fail at once, rather than select a
        // wrong row.
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void startShowsTabsRestoresSettingsAndCopiesConfig() throws Exception {
        // Saved before start so that onCreate restores the part from sMCU.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sMCU", "m328p").commit();
        MainActivity activity = start();

        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("Main", bar.getTabAt(0).getText());
        assertEquals("Fuses", bar.getTabAt(1).getText());
        assertEquals("Log", bar.getTabAt(2).getText());
        Spinner part = activity.findViewById(R.id.spnPart);
        assertEquals("ATmega328P", ((Part) part.getSelectedItem()).displayName);

        // Start copies avrdude.conf from the assets into avrdude.appDirectory, and equal sizes
        // show the copy is complete.
        File conf = new File(avrdude.appDirectory, "avrdude.conf");
        try (InputStream asset = app.getAssets().open("avrdude.conf")) {
            assertEquals(asset.readAllBytes().length, Files.size(conf.toPath()));
        }
    }

    @Test
    public void smallLandscapeScreenGetsDropDownList() {
        // A normal-size landscape screen swaps the three tabs for a drop-down list.
        RuntimeEnvironment.setQualifiers("normal-land");
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, start().getActionBar().getNavigationMode());
    }

    @Test
    public void pickerListsMatchingProgrammersFirstAndSavesThePick() {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The device is attached with permission before start, so the picker sees it from its
        // first scan.
        shadowOf(usb).addOrUpdateUsbDevice(arduinoUno(), true);
        MainActivity activity = start();

        activity.getActionBar().getCustomView().performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter adapter = popup.getListView().getAdapter();
        // Every programmer is listed, not only the matching ones. Matching ones come first, so row
        // 0 is arduino with the USB icon.
        assertEquals(avrdude.getProgrammers().size(), adapter.getCount());
        View first = adapter.getView(0, null, popup.getListView());
        assertEquals("arduino", ((TextView) first.findViewById(R.id.text)).getText());
        assertEquals(R.drawable.ic_usb_white,
                shadowOf(((ImageView) first.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // The position is taken from avrdude.getProgrammers(), so the test relies on the popup
        // listing programmers in that same order.
        int usbasp = avrdude.getProgrammers().indexOf(avrdude.findProgrammer("usbasp"));
        popup.performItemClick(usbasp);
        assertEquals("usbasp", title(activity));
        // Destroying runs the activity's save path, and sProgrammer is only checked after it.
        controller.pause().stop().destroy();
        assertEquals("usbasp", PreferenceManager.getDefaultSharedPreferences(app).getString("sProgrammer", null));
    }

    @Test
    public void usbAttachSelectsMatchingProgrammerAndUpdateDropsIt() {
        MainActivity activity = start();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = arduinoUno();
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // newIntent delivers the attach intent as the system would to a running activity. The
        // device must already be known to UsbManager.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));

        assertEquals("arduino", title(activity));
        assertTrue(avrdude.findProgrammer("arduino").selected);
        // Only programmers matching the device are selected, and the selected one moves to the
        // head of the list.
        assertFalse(avrdude.findProgrammer("wiring").selected);
        assertEquals(avrdude.findProgrammer("arduino"), avrdude.getProgrammers().get(0));

        // Once the device is gone, the Update menu item rescans and clears the selection.
        shadowOf(usb).removeUsbDevice(device);
        shadowOf(activity).clickMenuItem(R.id.menu_update);
        assertFalse(avrdude.findProgrammer("arduino").selected);
    }

    @Test
    public void partMemoryAndActionChoicesAreSavedAndDescribed() {
        MainActivity activity = start();
        Spinner part = activity.findViewById(R.id.spnPart);
        // Each setSelection is followed by idle so the spinner's listener runs and updates
        // AppSettings before the next step.
        part.setSelection(position(part, "m328p"));
        idle();
        assertEquals("m328p", AppSettings.mcu);

        Spinner memory = activity.findViewById(R.id.spnMemory);
        assertEquals("flash", ((Memory) memory.getItemAtPosition(0)).memName);
        memory.setSelection(position(memory, "eeprom"));
        idle();
        Spinner action = activity.findViewById(R.id.spnAction);
        // There are three actions. Index 1 is described with its file format, "Format: Intel HEX".
        assertEquals(3, action.getCount());
        action.setSelection(1);
        idle();

        TextView description = activity.findViewById(R.id.tvDescribe);
        assertEquals("Format: Intel HEX", description.getText().toString());
        // sMCU, sPartMem and iAction are written on the way down, so they are read only after
        // destroy.
        controller.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("m328p", prefs.getString("sMCU", null));
        assertEquals("eeprom", prefs.getString("sPartMem", null));
        assertEquals(1, prefs.getInt("iAction", -1));
    }

    @Test
    public void fuseButtonsTakeAListenerSetAfterTheirViews() {
        MainActivity activity = start();
        // Tab 1 is Fuses, and selecting it creates the fragment tagged mFragmentFuses.
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        List<Integer> clicked = new ArrayList<>();
        ((MainActivityFuses) activity.getFragmentManager().findFragmentByTag("mFragmentFuses"))
                .setClickListener(v -> clicked.add(v.getId()));
        List<Integer> buttons = List.of(R.id.btnFusesRead, R.id.btnFusesWrite, R.id.btnLockRead, R.id.btnLockWrite);
        for (int id : buttons)
            activity.findViewById(id).performClick();
        assertEquals(buttons, clicked);
    }

    @Test
    public void logTabShowsHeaderAndColoursAndWritesLinesAboveLevelOne() throws Exception {
        MainActivity activity = start();
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        // Raised after the tab is up, so this line is written to the file as well as shown.
        AppSettings.logLevel = 2;
        avrdude.jAddText(0, "avrdude error: no answer\n");
        idle();

        TextView log = activity.findViewById(R.id.tvLogText);
        String text = log.getText().toString();
        // The view starts with the app header and a blank line, followed by the appended line.
        assertTrue(text, text.startsWith("ZFlasher AVR 2.0 GP\n\navrdude error: no answer\n"));
        ForegroundColorSpan[] spans = ((Spanned) log.getText()).getSpans(text.indexOf("avrdude"), text.length(),
                ForegroundColorSpan.class);
        // The last colour span over the avrdude line sets its colour, which must equal 0xfff44336.
        assertEquals(0xfff44336, spans[spans.length - 1].getForegroundColor());
        // The log file holds only the appended line, without the header shown in the view.
        assertEquals("avrdude error: no answer\n",
                new String(Files.readAllBytes(new File(avrdude.appDirectory, "avrdude_log.txt").toPath())));
    }

    @Test
    public void menuOpensSettingsAsksBeforeEraseAndExits() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A programmer is chosen first, so Erase gets as far as asking.
        activity.selectProgrammer(avrdude.findProgrammer("usbasp"));
        shadowOf(activity).clickMenuItem(R.id.menu_erase);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.chip_erase_q), shadowOf(dialog).getMessage().toString());
        // Declining must run nothing, so no toast may appear.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(ShadowToast.getLatestToast());

        // Exit finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }
}
