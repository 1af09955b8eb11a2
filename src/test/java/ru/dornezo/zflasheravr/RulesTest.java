/*
 * Checks rules below the UI. It covers which programmers avrdude selects for USB ids and the exact
 * argument strings built for avrdude. It also checks that TaskRunner keeps a result published
 * while no listener is attached, and that UsbHelper.openDevice blocks its thread until a
 * permission broadcast or a release. avrdude's lists are static, so setUp initialises its app
 * directory before each test asks for them.
 */
package ru.dornezo.zflasheravr;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.TaskRunner;
import app.settings.AppSettings;
import org.welrirel.UsbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the app rests on: which programmers a USB device selects, the arguments handed to avrdude,
 * and results kept for the next listener.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        // As the app's start does, before any list is asked for
        avrdude.initAppDirectory(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans, selects by vendorId and productId, and returns the ids of the selected programmers in
     * the order getSelectedProgrammers gives them.
     */
    private static List<String> selectedAfter(int vendorId, int productId) {
        avrdude.scanUsbDevices(RuntimeEnvironment.getApplication());
        avrdude.selectByUsbIds(vendorId, productId, true);
        List<String> ids = new ArrayList<>();
        for (Programmer p : avrdude.getSelectedProgrammers())
            ids.add(p.programmerId);
        return ids;
    }

    @Test
    public void usbIdsSelectTheirProgrammers() {
        assertEquals(List.of("arduino"), selectedAfter(9025, 1));
        assertEquals(List.of("avr109"), selectedAfter(10755, 1));
        // One pair can match several programmers: 6991 with 5 selects three. An unknown pair such
        // as 1234 selects none.
        assertEquals(List.of("arduino", "avr109", "wiring"), selectedAfter(6991, 5));
        assertEquals(List.of(), selectedAfter(1234, 1));

        // This pair selects ft232h and every serial programmer.
        List<String> ft232h = selectedAfter(1027, 24596);
        assertTrue(ft232h.contains("ft232h"));
        for (Programmer p : avrdude.getProgrammers())
            if (p.serial)
                assertTrue(p.programmerId, ft232h.contains(p.programmerId));
    }

    @Test
    public void argumentsForSerialAndUsbProgrammers() {
        Part part = avrdude.findPart("m328p");
        Memory flash = new Memory("flash", 0, null);
        Uri file = Uri.parse("file:///x/a.hex");
        // These static settings feed the arguments and are set so the expected strings below are
        // exact.
        AppSettings.logLevel = 0;
        AppSettings.baudRate = "115200";
        AppSettings.bitClock = "8";
        AppSettings.readFormat = 'r';

        // Segments are joined by a backslash. The serial arduino gets -P and -b with the baud
        // rate; action 0 writes with format a, and flags 3 add -D and -V.
        assertEquals("-c\\arduino\\-P\\COM_9025_10755_6991\\-b\\115200\\-p\\m328p\\-U\\flash:w:/x/a.hex:a\\-D\\-V",
                avrdude.buildMemoryUriArgs(part, avrdude.findProgrammer("arduino"), flash, 0, file, 3));
        // The USB programmer usbasp gets -B with the bit clock instead of a port and baud rate.
        // Action 1 reads, using readFormat 'r' as the file format.
        assertEquals("-c\\usbasp\\-B\\8\\-p\\m328p\\-U\\flash:r:/x/a.hex:r",
                avrdude.buildMemoryUriArgs(part, avrdude.findProgrammer("usbasp"), flash, 1, file, 3));
        // Action 2 verifies, and flags 4 add -F before -U.
        assertEquals("-c\\usbasp\\-B\\8\\-p\\m328p\\-F\\-U\\flash:v:/x/a.hex:a",
                avrdude.buildMemoryUriArgs(part, avrdude.findProgrammer("usbasp"), flash, 2, file, 4));

        for (Memory m : avrdude.getMemories(RuntimeEnvironment.getApplication(), part)) {
            // Only lfuse and lock differ from their saved 0xFF, so only they are written, each as
            // an immediate hex value with format m.
            m.savedValue = 0xFF;
            m.value = m.memName.equals("lfuse") || m.memName.equals("lock") ? 0xFC : 0xFF;
        }
        assertEquals("-c\\usbasp\\-B\\8\\-p\\m328p\\-U\\lfuse:w:0xFC:m\\-U\\lock:w:0xFC:m",
                avrdude.buildMemoryWriteArgs(part, avrdude.findProgrammer("usbasp"), 3, 0));
        // With 2 in place of 3, only lock is written.
        assertEquals("-c\\usbasp\\-B\\8\\-p\\m328p\\-U\\lock:w:0xFC:m",
                avrdude.buildMemoryWriteArgs(part, avrdude.findProgrammer("usbasp"), 2, 0));
        // Restored to the level that MainActivityTest.setUp uses, since AppSettings is static.
        AppSettings.logLevel = 1;
    }

    @Test
    public void resultsWaitForTheNextListener() {
        Context context = RuntimeEnvironment.getApplication();
        TaskRunner runner = new TaskRunner();
        List<Integer> received = new ArrayList<>();
        TaskRunner.ResultListener listener = result -> received.add(((ResultEvent) result).format);

        // Published before any listener exists, so it is kept, and addListener then delivers it.
        runner.publish(new ResultEvent(2));
        runner.addListener(listener, context);
        runner.publish(new ResultEvent(3));
        runner.removeListener(listener);
        // Published after removal, so 10 is not received.
        runner.publish(new ResultEvent(10));
        // Idling runs any delivery posted to the main looper, after which the list must hold only
        // 2 and 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2, 3), received);
    }

    /** Opens the device on a worker, as the native side does, and returns once the permission is asked. */
    private static Thread openWaitingForPermission(UsbDevice device, AtomicReference<Object> result) throws Exception {
        // openDevice is expected to block, so it runs on its own thread and stores either its
        // return value or the Throwable in result.
        Thread worker = new Thread(() -> {
            try {
                result.set(UsbHelper.openDevice(device.getDeviceName()));
            } catch (Throwable e) {
                result.set(e);
            }
        });
        worker.start();
        Intent answer = new Intent("org.welrirel.USB_DEVICE_PERMISSION");
        // Polls up to 200 times at 10 ms each, about 2 s, until a receiver for the permission
        // intent is registered. That marks the point where openDevice waits.
        for (int i = 0; i < 200 && !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(answer); i++)
            Thread.sleep(10);
        // The worker must still be waiting, not finished.
        assertTrue(worker.isAlive());
        return worker;
    }

    @Test
    public void usbPermissionWaitEndsWithTheAnswerOrRelease() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = MainActivityTest.arduinoUno();
        // Added without permission, so openDevice has to ask for it.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        UsbHelper.init(context);
        AtomicReference<Object> result = new AtomicReference<>();

        Thread worker = openWaitingForPermission(device, result);
        // Permission is granted first, and then the answer broadcast carries the device id that
        // openDevice waits for.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent("org.welrirel.USB_DEVICE_PERMISSION").putExtra("DeviceID", device.getDeviceId()));
        shadowOf(Looper.getMainLooper()).idle();
        // A bounded join makes a worker that never wakes fail the test instead of hanging it.
        worker.join(2000);
        assertTrue(String.valueOf(result.get()), result.get() instanceof UsbDeviceConnection);

        // With permission revoked, a second open waits again. Release ends that wait, and
        // openDevice returns null.
        shadowOf(usb).revokePermission(device, context.getPackageName());
        worker = openWaitingForPermission(device, result);
        UsbHelper.release(context);
        worker.join(2000);
        assertNull(result.get());
    }
}
