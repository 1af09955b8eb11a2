/*
 * Runs the app's chip actions end to end under Robolectric against a board that start adds to the
 * UsbManager shadow, with a saved part chosen per test. Each test taps a button through run, which
 * counts toasts, grabs the progress dialog and hands both to finish; waitFor then polls, idling
 * the main looper so work from the background run is delivered, until the dialog has closed and a
 * new toast exists. Results are judged by the last toast, by bytes read back through readFlash, by
 * the log tab's text or by the fuse and lock fields that field finds.
 */
package ru.dornezo.zflasheravr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.d_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.settings.AppSettings;
import ru.dornezo.zflasheravr.activity.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chip operations: the app's buttons run Debian's avrdude through the native stand-in against the
 * stand-in board (an ATmega328P behind an STK500v1 programmer on a USB-serial device).
 */
@RunWith(RobolectricTestRunner.class)
public class ChipTest {

    /**
     * A fresh folder per test holds firmware files and read-back output, removed when the test
     * ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * AppSettings keeps these in static fields that outlive a test, so each test restarts from log
     * level 1, read format 'i' and flags 0; readFlash and writeFlagsReachAvrdude change them.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.logLevel = 1;
        AppSettings.readFormat = 'i';
        AppSettings.flags = 0;
    }

    /** Starts the app with a USB-serial board attached (permission granted) and the given part saved. */
    private MainActivity start(String part, boolean withBoard) {
        // commit writes synchronously, so the part is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sMCU", part).commit();
        if (withBoard) {
            UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
            // The second argument grants USB permission for the device, so no permission request
            // is left pending.
            shadowOf(usb).addOrUpdateUsbDevice(MainActivityTest.arduinoUno(), true);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void tearDown() {
        // A test that already destroyed the activity is left alone; otherwise the lifecycle is
        // wound down here.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 50 ms, about 60 seconds; each round idles the main looper so
        // results posted from the worker reach the UI before done is checked again.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test with the message "timed out" when the condition never held.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps a button and waits for the run to end, with its progress dialog closed; returns the last toast. */
    private String run(int buttonId) throws InterruptedException {
        // Counting before the click lets finish tell this run's toast from earlier ones.
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(buttonId).performClick();
        // Taken right after the click, while the run's progress dialog is still the latest dialog.
        return finish(ShadowDialog.getLatestDialog(), toasts);
    }

    private static String finish(Dialog progress, int toasts) throws InterruptedException {
        // Both must hold: waiting only for the closed dialog could return before the result toast
        // is posted, and waiting only for a toast could return while the dialog still shows.
        waitFor(() -> !progress.isShowing() && ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Selects an action, then fakes the document picker's answer. In these tests position 0 writes
     * the file, 1 reads into it and 2 verifies against it.
     */
    private void choose(int action, File file) {
        Spinner spinner = activity.findViewById(R.id.spnAction);
        spinner.setSelection(action);
        // Idling delivers the spinner's selection before the picker result arrives.
        idle();
        Uri uri = Uri.fromFile(file);
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // The host's part: a device keeps no grant for a file Uri, Robolectric does.
        app.getContentResolver().releasePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Builds Intel HEX text: data records of up to 16 bytes with a 16-bit address and type 00,
     * then the end-of-file record. No extended address records are written, so addresses must stay
     * within 0 to 0xFFFF. For 600 bytes that gives 37 full records and a last one of 8 bytes at
     * 0x0250.
     */
    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int at = 0; at < data.length; at += 16) {
            int n = Math.min(16, data.length - at);
            // The checksum covers the count, both address bytes and the data; for n = 16 at 0x0010
            // it starts at 16 + 0 + 16 = 32.
            int sum = n + (at >> 8) + (at & 0xFF);
            sb.append(String.format(":%02X%04X00", n, at));
            for (int i = 0; i < n; i++) {
                sb.append(String.format("%02X", data[at + i] & 0xFF));
                sum += data[at + i] & 0xFF;
            }
            // -sum & 0xFF is the two's complement of the low byte, so all bytes of the record add
            // up to 0 modulo 256.
            sb.append(String.format("%02X\n", -sum & 0xFF));
        }
        return sb.append(":00000001FF\n").toString();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * A seeded Random gives the same bytes on every run; size must be at least 1 or the last-byte
     * write throws.
     */
    private static byte[] data(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        // The last byte is always 0x55, so it never equals the 0xFF that the tests expect past the
        // written data.
        data[size - 1] = 0x55;
        return data;
    }

    /**
     * Reads the whole flash into read.bin with format 'r' and requires the success toast;
     * readFormat stays 'r' until the next setUp.
     */
    private byte[] readFlash() throws Exception {
        AppSettings.readFormat = 'r';
        File out = new File(folder.getRoot(), "read.bin");
        choose(1, out);
        assertEquals(app.getString(R.string.completed_successfully), run(R.id.btnGo));
        return Files.readAllBytes(out.toPath());
    }

    /**
     * Navigation index 2 is the log tab, whose text view holds the run's output.
     */
    private String log() {
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        return ((TextView) activity.findViewById(R.id.tvLogText)).getText().toString();
    }

    /**
     * The badge appears only after the picked file has been inspected, hence the waits; tapping it
     * toasts a text about the shown format.
     */
    @Test
    public void pickedFileGetsItsFormatBadge() throws Exception {
        start("m328p", true);
        TextView badge = activity.findViewById(R.id.tvFileFormat);
        choose(0, file("a.hex", hex(data(64, 1)).getBytes()));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("HEX", badge.getText().toString());
        // Sixteen bytes: the ELF magic 0x7F 'E' 'L' 'F', then class 1, data encoding 1 and version
        // 1, the rest zero.
        choose(0, file("a.elf", new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        waitFor(() -> "ELF".contentEquals(badge.getText()));
        badge.performClick();
        idle();
        assertEquals(app.getString(R.string.hex_file_format_elf), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeReadBackAndVerifyFlash() throws Exception {
        start("m328p", true);
        byte[] data = data(600, 2);
        File hex = file("w.hex", hex(data).getBytes());
        choose(0, hex);
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btnGo).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing right after the click, before the run completes.
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.completed_successfully), finish(progress, toasts));

        byte[] flash = readFlash();
        assertArrayEquals(data, Arrays.copyOf(flash, data.length));
        // Every byte past the written data must read as -1, which is 0xFF as a signed Java byte.
        for (int i = data.length; i < flash.length; i++)
            assertEquals(-1, flash[i]);
        // Verify uses the same hex file; the log then names the 600 bytes checked.
        choose(2, hex);
        assertEquals(app.getString(R.string.completed_successfully), run(R.id.btnGo));
        assertTrue(log().contains("600 bytes of flash verified"));
    }

    @Test
    public void writeFlagsReachAvrdude() throws Exception {
        // The saved part is m8 while the board answers as an m328p, as
        // autoDetectSelectsTheBoardsPart shows, so the plain write stops at the signature check.
        start("m8", true);
        choose(0, file("f.hex", hex(data(128, 3)).getBytes()));
        assertEquals(app.getString(R.string.error_reading_signature), run(R.id.btnGo));

        // With flags 7 the same write completes, and the log holds neither "erasing chip" nor any
        // "verif" text.
        AppSettings.flags = 7;
        assertEquals(app.getString(R.string.completed_successfully), run(R.id.btnGo));
        String log = log();
        assertFalse(log, log.contains("erasing chip"));
        assertFalse(log, log.contains("verif"));
    }

    @Test
    public void cancelStopsALongWrite() throws Exception {
        start("m328p", true);
        // 32768 bytes fill the m328p's flash, so the write runs long enough to be cancelled
        // midway.
        choose(0, file("big.hex", hex(data(32768, 4)).getBytes()));
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btnGo).performClick();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView percentage = progress.findViewById(R.id.percentage);
        // Waiting until the percentage text ends in "%" ensures the write is under way before the
        // negative button cancels it.
        waitFor(() -> percentage.getText().toString().endsWith("%"));
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(app.getString(R.string.operation_canceled), finish(progress, toasts));
    }

    @Test
    public void calibrationByteIsShown() throws Exception {
        start("m328p", true);
        // The calibration read ends with the usual success toast, then leaves a dialog titled
        // calibration_byte.
        assertEquals(app.getString(R.string.completed_successfully), run(R.id.btnGetCalibration));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.calibration_byte), shadowOf(dialog).getTitle().toString());
        // The message must be the hex label, a space and 0x with two uppercase hex digits, such as
        // "0xA5" after the label.
        assertTrue(shadowOf(dialog).getMessage().toString().matches(app.getString(R.string.hex) + " 0x[0-9A-F]{2}"));
    }

    @Test
    public void autoDetectSelectsTheBoardsPart() throws Exception {
        // The board answers as an m328p although m8 is saved, and auto detect must switch the part
        // spinner to it.
        start("m8", true);
        assertEquals(app.getString(R.string.mcu_detected), run(R.id.btnAutoDetect));
        assertEquals("m328p", ((Part) ((Spinner) activity.findViewById(R.id.spnPart)).getSelectedItem()).partId);
    }

    private EditText field(String memory) {
        // Lock memories sit in the llLock container and fuses in llFuses; the Memory built here
        // carries only the name for isLockMemory, with type 1 and no spec.
        ViewGroup rows = activity.findViewById(avrdude.isLockMemory(new Memory(memory, 1, null)) ? R.id.llLock : R.id.llFuses);
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText et = rows.getChildAt(i).findViewById(R.id.value);
            // Each row's value field is tagged with its Memory, so rows are matched by memory
            // name; an absent name ends in an AssertionError naming it.
            if (((Memory) et.getTag()).memName.equals(memory))
                return et;
        }
        throw new AssertionError(memory);
    }

    private void fusesTab() {
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
    }

    @Test
    public void fusesAndLockAreReadAndWritten() throws Exception {
        start("m328p", true);
        fusesTab();
        String ok = app.getString(R.string.completed_successfully);
        assertEquals(ok, run(R.id.btnFusesRead));
        int low = Integer.decode(field("lfuse").getText().toString());
        // Flips bit 7 only: a low fuse of 0x62 becomes 0xE2.
        field("lfuse").setText(String.format("0x%02X", low ^ 0x80));
        assertEquals(ok, run(R.id.btnFusesWrite));
        // Clearing the field first proves the next read fills it, rather than the written text
        // lingering.
        field("lfuse").setText("");
        assertEquals(ok, run(R.id.btnFusesRead));
        assertEquals(String.format("0x%02X", low ^ 0x80), field("lfuse").getText().toString());

        assertEquals(ok, run(R.id.btnLockRead));
        field("lock").setText("0xFC");
        assertEquals(ok, run(R.id.btnLockWrite));
        assertEquals(ok, run(R.id.btnLockRead));
        assertEquals("0xFC", field("lock").getText().toString());

        // 0xZZ is not a number, so the write stops with error_fuse_value; showedToast searches
        // every toast shown rather than only the latest.
        field("hfuse").setText("0xZZ");
        run(R.id.btnFusesWrite);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_fuse_value)));
    }

    @Test
    public void fuseBitEditorAfterADonation() throws Exception {
        // The purchase is added before start, so it is in place when the activity launches.
        d_2.addOwnedPurchase("zflasher_donate_1", "editor", false);
        start("m328p", true);
        fusesTab();
        run(R.id.btnFusesRead);
        EditText low = field("lfuse");
        int value = Integer.decode(low.getText().toString());
        ((View) low.getParent()).findViewById(R.id.btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView bits = dialog.findViewById(R.id.lvFuses);
        // Eight rows, one per bit of the low fuse; the first is bit 7, as FuseBit sorts the
        // highest mask first.
        assertEquals(8, bits.getAdapter().getCount());
        View first = bits.getAdapter().getView(0, null, bits);
        assertTrue(((TextView) first.findViewById(R.id.text)).getText().toString().startsWith("[7] CKDIV8"));
        // Tapping the row toggles its bit; after OK the field holds the old value with bit 7
        // flipped.
        first.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.format("0x%02X", value ^ 0x80), low.getText().toString());
    }

    @Test
    public void eraseClearsTheFlash() throws Exception {
        start("m328p", true);
        choose(0, file("e.hex", hex(data(256, 5)).getBytes()));
        run(R.id.btnGo);
        shadowOf(activity).clickMenuItem(R.id.menu_erase);
        // Counted after the menu tap but before confirming, so only the erase run's toast counts.
        final int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the latest dialog is the erase run's progress dialog.
        assertEquals(app.getString(R.string.completed_successfully), finish(ShadowDialog.getLatestDialog(), toasts));
        // The full read is 32768 bytes, every one 0xFF after the erase, including the 256 written
        // before.
        byte[] erased = new byte[32768];
        Arrays.fill(erased, (byte) 0xFF);
        assertArrayEquals(erased, readFlash());
    }

    @Test
    public void programmerNotFoundWithoutDeviceOrOverPureUsb() throws Exception {
        // Without a board, selecting arduino and then usbasp both end in pgm_not_found.
        start("m328p", false);
        choose(0, file("n.hex", hex(data(16, 6)).getBytes()));
        activity.selectProgrammer(avrdude.findProgrammer("arduino"));
        assertEquals(app.getString(R.string.pgm_not_found), run(R.id.btnGo));
        activity.selectProgrammer(avrdude.findProgrammer("usbasp"));
        assertEquals(app.getString(R.string.pgm_not_found), run(R.id.btnGo));
    }

    @Test
    public void invalidInputFileGetsItsToast() throws Exception {
        start("m328p", true);
        // The record claims 0x10 data bytes but holds the non-hex "ZZ", so loading the file fails
        // with error_invalid_fw.
        choose(0, file("bad.hex", ":10000000ZZ\n".getBytes()));
        assertEquals(app.getString(R.string.error_invalid_fw), run(R.id.btnGo));
    }
}
