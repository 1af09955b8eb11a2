/*
 * Bridges the app to a native avrdude library through static state and native calls. Programmer,
 * part and memory lists are loaded lazily from native calls and then cached in static fields.
 * selectByUsbIds marks programmers that fit attached USB devices. The build methods turn the
 * chosen part, programmer and memories into one backslash-separated argument string for cProg.
 * Reads write .hex files under appDirectory, which loadMemoryValues, readCalibrationData and
 * findPartBySignatureFile then read back, so initAppDirectory must run before any path is built.
 * The public j-methods take text, progress and programmer entries and publish them as events on
 * eventBus.
 */
package ru.dornezo.zflasheravr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Log;

import app.core.IoUtils;
import app.core.TaskRunner;
import app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so every caller shares one programmer list, one part list and one memory
 * cache.
 */
public class avrdude {

    /**
     * Base folder for avrdude.conf and every .hex result file; it stays empty until
     * initAppDirectory sets it.
     */
    public static String appDirectory = "";

    /**
     * Built once by cGetProgrammerList and then sorted; later the selected flags of its entries
     * change in place.
     */
    private static List<Programmer> programmers;
    private static List<Part> parts;
    /**
     * Memories of the part named by cachedPartName; their value and savedValue fields carry fuse
     * and lock bytes between a read, an edit and a write.
     */
    private static List<Memory> cachedMemories;
    private static String cachedPartName;
    public static final TaskRunner eventBus = new TaskRunner();
    /**
     * Reset to 0 by runProgram and overwritten by jAddText whenever a text line carries "rc=".
     */
    public static int returnCode;

    static {
        // Runs the first time the class is used; if any library fails to load, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be initialised.
        System.loadLibrary("usb-1.0.9");
        System.loadLibrary("usb-compat-0.1.8");
        System.loadLibrary("ftdi-0.20");
        System.loadLibrary("hidapi-0.10");
        System.loadLibrary("usbserial");
        System.loadLibrary("avrdude-7.2");
    }

    /**
     * Runs cProg on the caller's thread, then publishes a single ProgramEvent with the command
     * byte, cProg's own result, and any returnCode that jAddText parsed after the reset.
     */
    public static void runProgram(byte command, String parameters) {
        returnCode = 0;
        int result = cProg(parameters);
        eventBus.publish(new ProgramEvent(command,  result, returnCode));
    }

    // Marks the programmers that match a USB vendor/product id pair
    public static void selectByUsbIds(int vendorId, int productId, boolean enabled) {
        // Vendor and product ids are compared as decimal ints. An unknown vendor, or an unknown
        // product under a vendor with no default case, changes nothing.
        switch (vendorId) {
            case 1003:
                switch (productId) {
                    case 8451:
                        setProgrammerEnabled("jtag2slow", enabled);
                        setProgrammerEnabled("jtag2fast", enabled);
                        setProgrammerEnabled("jtag2", enabled);
                        setProgrammerEnabled("jtag2isp", enabled);
                        setProgrammerEnabled("jtag2dw", enabled);
                        setProgrammerEnabled("jtagmkII_avr32", enabled);
                        setProgrammerEnabled("jtag2avr32", enabled);
                        setProgrammerEnabled("jtag2pdi", enabled);
                        setProgrammerEnabled("jtagmkII", enabled);
                        break;
                    case 8452:
                        setProgrammerEnabled("avrispmkII", enabled);
                        break;
                    case 8455:
                        setProgrammerEnabled("dragon_isp", enabled);
                        setProgrammerEnabled("dragon_hvsp", enabled);
                        setProgrammerEnabled("dragon_pp", enabled);
                        setProgrammerEnabled("dragon_dw", enabled);
                        setProgrammerEnabled("dragon_pdi", enabled);
                        setProgrammerEnabled("dragon_jtag", enabled);
                        break;
                    case 8454:
                        setProgrammerEnabled("stk600pp", enabled);
                        setProgrammerEnabled("stk600hvsp", enabled);
                        setProgrammerEnabled("stk600", enabled);
                        break;
                    case 8513:
                        setProgrammerEnabled("atmelice", enabled);
                        setProgrammerEnabled("atmelice_pdi", enabled);
                        setProgrammerEnabled("atmelice_dw", enabled);
                        setProgrammerEnabled("atmelice_isp", enabled);
                        setProgrammerEnabled("xplainedpro", enabled);
                        setProgrammerEnabled("atmelice_updi", enabled);
                        break;
                    case 8516:
                        setProgrammerEnabled("powerdebugger", enabled);
                        setProgrammerEnabled("powerdebugger_pdi", enabled);
                        setProgrammerEnabled("powerdebugger_updi", enabled);
                        setProgrammerEnabled("powerdebugger_dw", enabled);
                        setProgrammerEnabled("powerdebugger_isp", enabled);
                        setProgrammerEnabled("powerdebugger_updi", enabled);
                        break;
                    case 8517:
                        setProgrammerEnabled("xplainedmini", enabled);
                        setProgrammerEnabled("xplainedmini_dw", enabled);
                        setProgrammerEnabled("xplainedmini_updi", enabled);
                        break;
                    case 8464:
                    case 8512:
                        setProgrammerEnabled("jtag3pdi", enabled);
                        setProgrammerEnabled("jtag3dw", enabled);
                        setProgrammerEnabled("jtag3isp", enabled);
                        setProgrammerEnabled("jtag3", enabled);
                        setProgrammerEnabled("jtag3updi", enabled);
                        break;
                    case 8465:
                        setProgrammerEnabled("xplainedpro", enabled);
                        setProgrammerEnabled("xplainedpro_updi", enabled);
                        break;
                    case 8567:
                    case 8568:
                    case 8569:
                        setProgrammerEnabled("pickit4_isp", enabled);
                        setProgrammerEnabled("pickit4_pdi", enabled);
                        setProgrammerEnabled("pickit4_updi", enabled);
                        break;
                    case 8575:
                    case 8576:
                    case 8577:
                        setProgrammerEnabled("jtagice3_isp", enabled);
                        setProgrammerEnabled("jtagice3_pdi", enabled);
                        setProgrammerEnabled("jtagice3_updi", enabled);
                        break;
                    case 8565:
                        setProgrammerEnabled("pkobn_updi", enabled);
                        break;
                }
                // 0x2F00 is 12032, above every product id in the switch above, so this check and
                // those cases never overlap. For example, product 0x2F01 selects only flip1 and
                // flip2.
                if (productId >= 0x2F00) {
                    setProgrammerEnabled("flip1", enabled);
                    setProgrammerEnabled("flip2", enabled);
                }
                break;
            case 1027:
                // First switch for this vendor: named programmers per product id.
                switch (productId) {
                    case 0:
                    case 24577:
                        setProgrammerEnabled("arduino-ft232r", enabled);
                        setProgrammerEnabled("diecimila", enabled);
                        setProgrammerEnabled("bwmega", enabled);
                        setProgrammerEnabled("uncompatino", enabled);
                        setProgrammerEnabled("ft245r", enabled);
                        setProgrammerEnabled("ft232r", enabled);
                        setProgrammerEnabled("ttl232r", enabled);
                        break;

                    case 35480:
                        setProgrammerEnabled("tumpa", enabled);
                        break;

                    case 64051:
                        setProgrammerEnabled("stk500v2", enabled);
                        break;

                    case 48098:
                        setProgrammerEnabled("ktlink", enabled);
                        break;

                    case 53240:
                        setProgrammerEnabled("jtagkey", enabled);
                        break;

                    case 48345:
                        setProgrammerEnabled("lm3s811", enabled);
                        break;

                    case 24592:
                        setProgrammerEnabled("2232HIO", enabled);
                        setProgrammerEnabled("avrftdi", enabled);
                        break;

                    case 24593:
                        setProgrammerEnabled("4232h", enabled);
                        break;
                }
                // This second switch runs after the first one for every vendor 1027 device, so ids
                // 0, 24577, 24592 and 24593 get their named programmers and also every serial
                // one. 24596 enables ft232h and then falls through into the same group.
                switch (productId) {
                    case 24596:
                        setProgrammerEnabled("ft232h", enabled);
                        // fall through
                    case 0:
                    case 24577:
                    case 64506:
                    case 24592:
                    case 24593:
                    case 24597:
                        setSerialProgrammersEnabled(enabled);
                        break;
                }
                break;
            // This vendor has no named programmers; its two product ids select only the serial
            // group.
            case 17224:
                switch (productId) {
                    case 29987:
                    case 21795:
                        setSerialProgrammersEnabled(enabled);
                        break;
                }
                break;
            case 10755:
            case 9025:
                switch (productId) {
                    case 68:
                    case 63:
                        setProgrammerEnabled("wiring", enabled);
                        break;
                    case 579:
                    case 67:
                    case 87:
                        setProgrammerEnabled("arduino", enabled);
                        break;
                    case 1:
                    case 32769:
                        // The two vendors share these products but differ here: vendor 9025
                        // selects arduino and vendor 10755 selects avr109.
                        setProgrammerEnabled(vendorId != 9025 ? "avr109" : "arduino", enabled);
                        break;
                    case 54:
                    case 57:
                    case 56:
                    case 55:
                    case 64:
                    case 60:
                    case 65:
                    case 80:
                    case 86:
                    case 32822:
                    case 32825:
                    case 32824:
                    case 32823:
                    case 32832:
                    case 32828:
                    case 32833:
                    case 33335:
                    case 32848:
                    case 32854:
                        setProgrammerEnabled("avr109", enabled);
                        break;
                    case 73:
                        setProgrammerEnabled(vendorId != 9025 ? "arduinoisporg" : "arduinoisp", enabled);
                        break;
                    // An unlisted product from either vendor selects arduino, wiring and avr109
                    // together.
                    default:
                        setProgrammerEnabled("arduino", enabled);
                        setProgrammerEnabled("wiring", enabled);
                        setProgrammerEnabled("avr109", enabled);
                        break;
                }
                break;
            case 1240:
                if (productId == 51)
                    setProgrammerEnabled("pickit2", enabled);
                break;
            case 5824:
                switch (productId) {
                    case 1500:
                        setProgrammerEnabled("usbasp", enabled);
                        setProgrammerEnabled("usbasp-clone", enabled);
                        break;
                    case 1144:
                        setProgrammerEnabled("teensy", enabled);
                        break;
                    case 2351:
                        setProgrammerEnabled("nibobee", enabled);
                        break;
                }
                break;
            case 1659:
                // Each of these seven product ids selects only the serial group.
                if (productId == 8963 || productId == 9123 || productId == 9139 || productId == 9155
                        || productId == 9171 || productId == 9187 || productId == 9203) {
                    setSerialProgrammersEnabled(enabled);
                }
                break;
            case 6017:
                if (productId == 3231)
                    setProgrammerEnabled("usbtiny", enabled);
                break;
            case 6991:
                switch (productId) {
                    // Only these two products are narrowed to avr109; any other product of this
                    // vendor selects all three.
                    case 37384:
                    case 37383:
                        setProgrammerEnabled("avr109", enabled);
                        break;
                    default:
                        setProgrammerEnabled("arduino", enabled);
                        setProgrammerEnabled("wiring", enabled);
                        setProgrammerEnabled("avr109", enabled);
                        break;
                }
                break;
            case 5840:
                if (productId == 1875) {
                    setProgrammerEnabled("micronucleus", enabled);
                } else if (productId == 2981) {
                    setProgrammerEnabled("ehajo-isp", enabled);
                }
                break;

            case 6790:
                if (productId == 21778) {
                    setProgrammerEnabled("ch341a", enabled);
                }
                // ch341a is matched only by 21778, which is in neither serial test below.
                if (productId == 29987 || productId == 29986 || productId == 21795 || productId == 1093) {
                    setSerialProgrammersEnabled(enabled);
                }
                // Inclusive range, so the 14 ids 21970 to 21983 and also 32832 select the serial
                // group.
                if ((productId >= 21970 && productId <= 21983) || productId == 32832) {
                    setSerialProgrammersEnabled(enabled);
                }
                break;
            case 4292:
                if (productId == 60000 || productId == 60001 || productId == 60003 || productId == 60016 || productId == 60017 || productId == 60032) {
                    setSerialProgrammersEnabled(enabled);
                }
                break;
            case 4617:
                if (productId == 25968) {
                    setProgrammerEnabled("iseavrprog", enabled);
                }
                break;
            case 5207:
                if (productId == 20760) {
                    setProgrammerEnabled("openmoko", enabled);
                    setProgrammerEnabled("o-link", enabled);
                }
                break;
        }
    }

    /**
     * Loads the list on first use. It changes only the first entry whose id matches exactly, and
     * an id that is not listed is ignored without error.
     */
    private static void setProgrammerEnabled(String id, boolean status) {
        if (programmers == null) {
            programmers = new ArrayList<>();
            cGetProgrammerList();
            Collections.sort(programmers);
        }
        for (Programmer p : programmers) {
            if (id.equals(p.programmerId)) {
                p.selected = status;
                return;
            }
        }
    }

    /**
     * Sets every serial programmer, whichever device was found.
     */
    private static void setSerialProgrammersEnabled(boolean status) {
        if (programmers == null) {
            programmers = new ArrayList<>();
            cGetProgrammerList();
            Collections.sort(programmers);
        }
        // Covers every entry with the serial flag, including ones another id already set, so
        // enabled=false would also clear them.
        for (Programmer p : programmers) {
            if (p.serial) p.selected = status;
        }
    }

    public static void scanUsbDevices(Context context) {
        // Clears every flag first, so after the scan only programmers that fit a device attached
        // now remain selected.
        clearSelection();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = null;
        // Any exception from getDeviceList is swallowed; a null list then returns with nothing
        // selected.
        try {
            deviceList = manager.getDeviceList();
        } catch (Exception ignore) {
        }
        if (deviceList == null) return;
        for(String key : deviceList.keySet()) {
            UsbDevice d = deviceList.get(key);
            if (d == null) continue;
            avrdude.selectByUsbIds(d.getVendorId(), d.getProductId(), true);
        }
        // programmers is non-null here because clearSelection built it.
        Collections.sort(programmers);
    }

    /**
     * Builds the list if needed so callers can rely on it being non-null afterwards.
     */
    private static void clearSelection() {
        if (programmers == null) {
            programmers = new ArrayList<>();
            cGetProgrammerList();
            Collections.sort(programmers);
        }
        for (Programmer p : programmers) {
            p.selected = false;
        }
    }

    /**
     * Matches on the part id, not display name. Returns null when nothing matches.
     */
    public static Part findPart(String partName) {
        // getParts fills the static parts field. partName must not be null, since equals is called
        // on it.
        if (parts == null) {
            getParts();
        }
        for (Part p : parts) {
            if (partName.equals(p.partId))
                return p;
        }
        return null;
    }

    public static Programmer findProgrammer(String programmerId) {
        if (programmers == null) {
            getProgrammers();
        }
        for (Programmer p : programmers) {
            if (programmerId.equals(p.programmerId))
                return p;
        }
        return null;
    }

    private static StringBuilder buildBaseArgs(Part part, Programmer programmer, int flags) {
        StringBuilder strs = new StringBuilder();
        strs.append("-c\\");
        strs.append(programmer.programmerId).append('\\');
        if (programmer.serial) {
            strs.append("-P\\");
            strs.append(getComPortName(programmer)).append('\\');
            if (!"0".equals(AppSettings.baudRate)) {
                strs.append("-b\\");
                strs.append(AppSettings.baudRate).append('\\');
            }
        } else {
            if (!"0".equals(AppSettings.bitClock)) {
                strs.append("-B\\");
                strs.append(AppSettings.bitClock).append("\\");
            }
        }
        if (part != null)
            strs.append("-p\\").append(part.partId).append("\\");
        for (byte z = 0; z < AppSettings.logLevel; z++)
            strs.append("-v\\");
        // Bit 4 of flags adds -F; bits 1 and 2 are used only for writes in buildMemoryArgs.
        if ((flags & 4) == 4)
            strs.append("-F\\");
        return strs;
    }

    /**
     * Returns null when the file is absent, when the native lookup returns null, or when no listed
     * part has that id.
     */
    public static Part findPartBySignatureFile() {
        // signature.hex is the file that buildSignatureReadArgs asks avrdude to write.
        File file = new File(appDirectory, "signature.hex");
        if (!file.exists()) return null;
        String partId = cGetPartBySignature(file.getAbsolutePath());
        if (partId != null) {
            Part part = findPart(partId);
            if (part != null) return part;
        }
        return null;
    }

    public static List<Part> getParts() {
        // Cached after the first call, so the native list is read only once per process. Sorting
        // happens after both parallel lists are consumed, so their index pairing is not disturbed.
        if (parts == null) {
            parts = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            cGetPartList(names, ids);
            // names and ids are parallel lists, and index i of each describes the same part.
            for (int i = 0; i < names.size(); i++) {
                parts.add(new Part(names.get(i), ids.get(i)));
            }
            Collections.sort(parts);
            names.clear();
            ids.clear();
        }
        return parts;
    }

    public static List<Memory> getMemories(Context context, Part part) {
        // The cache is keyed by part id. A different part rebuilds the list and drops every
        // read or edited value. A null context returns null only when the cache misses. Each name
        // takes the first fuse spec whose memoryName matches ignoring case, or null when none
        // matches.
        if (cachedMemories == null || cachedPartName == null || !cachedPartName.contentEquals(part.partId)) {
            // On a cache miss part must be non-null, because part.partId is read unconditionally
            // below.
            if (context == null) return null;
            List<String> names = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            cGetPartMemorys(part.partId, names, types);
            cachedPartName = part.partId;
            cachedMemories = new ArrayList<>(names.size());
            // Fuse definitions are looked up by display name, while the cache and the native
            // memory query use the part id.
            FuseDefinition.FuseInfo[] fuses = FuseDefinition.getFuseInfos(context, part.displayName);
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                FuseDefinition.FuseInfo fuse = null;
                if (fuses != null) {
                    for (FuseDefinition.FuseInfo element : fuses) {
                        if (name.equalsIgnoreCase(element.memoryName)) {
                            fuse = element;
                            break;
                        }
                    }
                }
                cachedMemories.add(new Memory(name, types.get(i), fuse));
            }
            // Sorted after every entry is added; callers get the cached list itself, not a copy.
            Collections.sort(cachedMemories);
        }
        return cachedMemories;
    }

    /**
     * Returns a new list on each call, in the current order of programmers; changing it does not
     * change the cache.
     */
    public static List<Programmer> getSelectedProgrammers() {
        if (programmers == null) {
            getProgrammers();
        }
        List<Programmer> l = new ArrayList<>();
        for (Programmer p : programmers) {
            if (p.selected) l.add(p);
        }
        return l;
    }

    /**
     * Creates the list before cGetProgrammerList because jAddProgrammer appends to it without a
     * null check.
     */
    public static List<Programmer> getProgrammers() {
        if (programmers == null) {
            programmers = new ArrayList<>();
            cGetProgrammerList();
            Collections.sort(programmers);
        }
        return programmers;
    }

    /**
     * String.valueOf turns a null string into "null". Only the last "rc=" counts, and only past
     * index 5: for "prog done rc=3" the index is 10, so the text after it, "3", is parsed; for
     * "rc=3" the index is 0 and returnCode is unchanged.
     */
    public static void jAddText(int level, String logStr) {
        String txt = String.valueOf(logStr);
        int i = txt.lastIndexOf("rc=");
        if (i > 5)
            avrdude.returnCode = IoUtils.parseLeadingInt(txt.substring(i+3));
        eventBus.publish(new TextEvent(level, txt));
    }

    /**
     * serial is true only when the native flag is exactly 1. programmers must already exist,
     * because this appends without a check.
     */
    public static void jAddProgrammer(String programmer, String description, int serial) {
        programmers.add(new Programmer(programmer, description, serial == 1));
    }

    /**
     * The event takes the message before elapsed, unlike this method's parameter order.
     */
    public static void jSetProgress(int percent, double elapsed, String message) {
        eventBus.publish(new ProgressEvent(percent, message, elapsed));
    }

    /**
     * This is the same path that initAppDirectory copies the bundled config to.
     */
    public static String jGetSysConfigPath() {
        return appDirectory + "/avrdude.conf";
    }

    public static String buildMemoryUriArgs(Part selectedPart, Programmer selectedProgrammer, Memory memory, int ppr_mode, Uri uri, int verify_flag) {
        // Write and verify keep '?', which buildMemoryArgs turns into ":a"; reads use the format
        // chosen in settings.
        char read_format = '?'; // auto detect
        if (ppr_mode == 1)
            read_format = AppSettings.readFormat;
        return buildMemoryArgs(selectedPart, selectedProgrammer, memory, ppr_mode, uri, read_format, verify_flag);
    }

    // ppr_mode: 0 - write, 1 - read, 2 - verify
    private static String buildMemoryArgs(Part part, Programmer programmer, Memory memory, int ppr_mode, Uri uri, char read_format, int flags) {
        // Example write of flash to /x/a.hex with flags 3: "...-U\flash:w:/x/a.hex:a\-D\-V". The
        // -U token has no trailing backslash, so -D and -V add their own leading one. A ppr_mode
        // other than 0, 1 or 2 adds no operation letter and no format.
        StringBuilder strs = buildBaseArgs(part, programmer, flags);
        strs.append("-U\\").append(memory.memName).append(":");
        switch (ppr_mode) {
            case 1:
                strs.append("r:");
                break;
            case 0:
                strs.append("w:");
                break;
            case 2:
                strs.append("v:");
                break;
        }
        String filePath = IoUtils.getFilePath(uri);
        // A Uri with no file path is passed as "/fd/<descriptor>/<display name>". openFd's third
        // argument is true for write and verify and false for read.
        if (filePath == null) { // not normal path
            String name = IoUtils.getDisplayName(null, uri);
            int fd = IoUtils.openFd(null, uri, ppr_mode != 1);
            strs.append("/fd/").append(fd).append('/').append(name);
        } else {
            strs.append(filePath);
        }
        if (ppr_mode == 0 || ppr_mode == 2) {
            if (read_format == '?') {
                strs.append(":a");
            } else {
                strs.append(":").append(read_format);
            }
        } else if (ppr_mode == 1) {
            strs.append(":").append(read_format);
        }
        if (ppr_mode == 0) {
            if ((flags & 2) == 2)
                strs.append("\\-D");
            if ((flags & 1) == 1)
                strs.append("\\-V");
        }
        return strs.toString();
    }

    public static String buildEraseArgs(Part part, Programmer programmer, int flags) {
        StringBuilder strs = buildBaseArgs(part, programmer, flags);
        // "-e" goes last with no trailing backslash, after whatever base options were built.
        strs.append("-e");
        return strs.toString();
    }

    /**
     * Does nothing until getMemories has filled the cache. Bit 1 of flags picks fuse memories and
     * bit 2 picks the lock memory.
     */
    public static void loadMemoryValues(int flags) {
        if (cachedMemories == null) return;
        for (Memory m : cachedMemories) {
            // Skips a memory unless one of its kinds was requested. With flags 1, "lock" passes
            // neither clause and is skipped, while "hfuse" is kept.
            if (((flags & 1) == 0 || !isFuseMemory(m)) && ((flags & 2) == 0 || !isLockMemory(m)))
                continue;
            File file = new File(appDirectory, m.memName + ".hex");
            if (file.exists()) {
                byte[] data = IoUtils.readBytes(file, 1);
                if (data != null && data.length > 0) {
                    // The first byte becomes both value and savedValue, so buildMemoryWriteArgs
                    // leaves it out until the user edits it.
                    m.value = m.savedValue = IoUtils.toUnsignedInt(data[0]);

                } else {
                    // An empty or unreadable file marks the memory as unread (-1), which write
                    // args also skip.
                    m.value = -1;
                    m.savedValue = -1;
                }
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * hasMemory reads cachedMemories, so getMemories must have run for this part first.
     */
    public static String buildCalibrationReadArgs(Part part, Programmer programmer, int flags) {
        StringBuilder strs = buildBaseArgs(part, programmer, flags);
        String mem = "calibration";
        String fileName = "calibration.hex";
        // Preference order is calibration, then sernum, then prodsig. prodsig is still saved to
        // calibration.hex so that readCalibrationData finds it. If none of the three exist,
        // "calibration" is requested anyway.
        if (!hasMemory("calibration")) {
            if (hasMemory("sernum")) {
                mem = "sernum";
                fileName = "sernum.hex";
            } else if (hasMemory("prodsig")) {
                mem = "prodsig";
                fileName = "calibration.hex";
            }
        }
        // Both old files are removed first, so a missing file after the run means that nothing was
        // read.
        String[] remove = new String[]{ "calibration.hex", "sernum.hex", };
        for (String name : remove) {
            File file = new File(appDirectory, name);
            if (file.exists())
                //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
        strs.append("-U\\").append(mem).append(":r:");
        strs.append(new File(appDirectory, fileName).getAbsolutePath());
        strs.append(":r");
        return strs.toString();
    }

    // Port name that tells the native side which USB ids to look for
    private static String getComPortName(Programmer programmer) {
        String programmerId = programmer.programmerId;
        // Ids are written in decimal as "COM_vendor&product". For example, avrftdi gives
        // "COM_1027&24592", and ft232h gives two pairs, "COM_1027&24596_1027&0".
        if ("2232HIO".equals(programmerId) || "avrftdi".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 24592);
        } else if ("lm3s811".equals(programmerId))  {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 48345);
        } else if ("4232h".equals(programmerId))  {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 24593);
        } else if ("ft245r".equals(programmerId) || "bwmega".equals(programmerId) ||
                "arduino-ft232r".equals(programmerId) || "ft232r".equals(programmerId) ||
                "uncompatino".equals(programmerId) || "ttl232r".equals(programmerId) ||
                "diecimila".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 24577);
        } else if ("ft232h".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d_%d&%d", 1027, 0x6014, 1027, 0x0000);
        } else if ("openmoko".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 5207, 20760);
        } else if ("stk500v2".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 0xFA33);
        } else if ("tumpa".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 0x8A98);
        } else if ("ktlink".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 48098);
        } else if ("jtagkey".equals(programmerId)) {
            return String.format(Locale.ENGLISH, "COM_%d&%d", 1027, 53240);
        } else if ("arduino".equals(programmerId) || "avr109".equals(programmerId) || "wiring".equals(programmerId)) {
            // These three numbers are the vendor ids that selectByUsbIds maps to arduino, wiring
            // and avr109. Any other programmer gets plain "COM".
            return String.format(Locale.ENGLISH, "COM_%d_%d_%d", 9025, 10755, 6991);
        }
        return "COM";
    }

    public static String buildSignatureReadArgs(Programmer programmer) {
        // No part is passed, so no -p comes from the base args; flags 4 adds -F, and part m8 is
        // added as a fixed -p. The old signature.hex is deleted first, so findPartBySignatureFile
        // sees only this run's result.
        StringBuilder strs = buildBaseArgs(null, programmer, 4);
        strs.append("-p\\m8\\");
        File file = new File(appDirectory, "signature.hex");
        if (file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        strs.append("-U\\signature:r:");
        strs.append(file.getAbsolutePath());
        strs.append(":r");
        return strs.toString();
    }

    /**
     * Assumes the list was already loaded; it does not load it.
     */
    public static void sortProgrammers() {
        Collections.sort(programmers);
    }

    public static String buildMemoryReadArgs(Part part, Programmer programmer, int mem_mask, int flags) {
        StringBuilder strs = buildBaseArgs(part, programmer, flags);
        // A cache miss with no context returns "" and discards the base options already built.
        List<Memory> mems = getMemories(ZApp.getContext(), part);
        if (mems == null) return "";
        for (Memory m : mems) {
            if (((mem_mask & 1) != 0 && isFuseMemory(m))
                    || ((mem_mask & 2) != 0 && isLockMemory(m))) {
                File file = new File(appDirectory, m.memName + ".hex");
                if (file.exists())
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                // Marks each requested memory unread before the run, so loadMemoryValues can tell
                // a new value from an old one.
                m.value = -1;
                m.savedValue = -1;
                strs.append("-U\\").append(m.memName).append(":r:");
                strs.append(file.getAbsolutePath());
                strs.append(":r\\");
            }
        }
        // Drops the separator after the last token. This holds even when no memory matched, since
        // the base args also end in a backslash.
        if (strs.charAt(strs.length() - 1) == '\\')
            strs.deleteCharAt(strs.length() - 1);
        return strs.toString();
    }

    public static String buildMemoryWriteArgs(Part part, Programmer programmer, int mem_mask, int flags) {
        StringBuilder strs = buildBaseArgs(part, programmer, flags);
        List<Memory> mems = getMemories(ZApp.getContext(), part);
        if (mems == null) return "";
        for (Memory m : mems) {
            // The mask selects by kind: bit 1 takes fuse memories and bit 2 lock. A value
            // of -1 was never read or set, and a value equal to savedValue has not changed, so
            // both are left out. Each write gives the value inline in avrdude's "m" (immediate)
            // mode.
            if (!(((mem_mask & 1) != 0 && isFuseMemory(m))
                    || ((mem_mask & 2) != 0 && isLockMemory(m)))) {
                continue;
            }
            int value = m.value;
            if (value == -1) {
                Log.e("avrdude", "mem " + m.memName + " don't init!");
                continue;
            }
            if (value == m.savedValue) {
                Log.e("avrdude", "mem " + m.memName + " skip, value is same");
                continue;
            }
            // Example: hfuse with value 0xD9 and savedValue 0xDA adds "-U\hfuse:w:" plus
            // intToHex(0xD9) plus ":m\".
            strs.append(String.format("-U\\%s:w:%s:m\\", m.memName, IoUtils.intToHex(value)));
        }
        if (strs.charAt(strs.length() - 1) == '\\')
            strs.deleteCharAt(strs.length() - 1);
        return strs.toString();
    }

    private static boolean hasMemory(String memName) {
        // Throws if cachedMemories is still null; callers must have loaded memories first.
        for (Memory memory : cachedMemories) {
            if (memory.memName.equals(memName)) return true;
        }
        return false;
    }

    public static byte[] readCalibrationData() {
        byte[] data = null;
        File file = new File(appDirectory, "calibration.hex");
        if (file.exists()) {
            // Returns the whole file, or null when it is absent.
            data = IoUtils.readBytes(file, (int) file.length());
        }
        return data;
    }

    public static byte[] readSerialNumberData() {
        byte[] data = null;
        File file = new File(appDirectory, "sernum.hex");
        if (file.exists()) {
            // Same as readCalibrationData, but for the file written when a sernum memory is read.
            data = IoUtils.readBytes(file, (int) file.length());
        }
        return data;
    }

    /**
     * Only type 1 memories qualify. "lfuse", "hfuse", "efuse" and "fuse0" match, but the combined
     * "fuses" is excluded.
     */
    public static boolean isFuseMemory(Memory memory) {
        if (memory.type != 1) return false;
        return !memory.memName.equals("fuses") && (memory.memName.endsWith("fuse") || memory.memName.startsWith("fuse"));
    }

    public static boolean isLockMemory(Memory memory) {
        if (memory.type != 1) return false;
        return "lock".equals(memory.memName);
    }

    /**
     * An id that is not in the list reports false, the same as an unselected one.
     */
    public static boolean isProgrammerSelected(String programmerId) {
        if (programmers == null) {
            getProgrammers();
        }
        for (Programmer p : programmers) {
            if (programmerId.equals(p.programmerId))
                return p.selected;
        }
        return false;
    }

    /**
     * Stays null until getMemories has built a cache; returns the live list, not a copy.
     */
    public static List<Memory> getCachedMemories() { return cachedMemories; }

    @SuppressLint("SdCardPath")
    public static void initAppDirectory(Context context) {
        try {
            // Prefers the app's external files folder and falls back to internal storage when it
            // is unavailable. Any exception sets the fixed path instead.
            File ext = context.getExternalFilesDir(null);
            if (ext == null) {
                ext = context.getFilesDir();
            }
            appDirectory = ext.getAbsolutePath();
        } catch (Exception e) {
            appDirectory = "/sdcard/Android/data/ru.dornezo.zflasheravr";
            e.printStackTrace();
        }
        Log.d("avrdude", "mAppDirectory = " + appDirectory);
        AssetManager assetManager = context.getAssets();
        File file = new File(appDirectory + "/avrdude.conf");
        // Проверка наличия и валидности файла конфигурации
        boolean refreshFile = true;
        // A missing config only creates the folder; refreshFile stays true, so the copy below
        // runs.
        if (!file.exists()) {
            File dir = new File(appDirectory);
            if (!dir.exists())
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
        } else {
            // Counts the asset's bytes to compare sizes; if counting fails, refreshFile stays true
            // and the file is rewritten.
            try {
                InputStream is = assetManager.open("avrdude.conf");
                byte[] buffer = new byte[255];
                long asset_file_size = 0;
                int readed;
                while ((readed = is.read(buffer, 0, buffer.length)) != -1) {
                    asset_file_size += readed;
                }
                is.close();
                // Only a size difference counts as stale, so a file of equal length with different
                // content is kept.
                refreshFile = file.length() != asset_file_size;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (refreshFile) {
            try {
                //noinspection ResultOfMethodCallIgnored
                if (file.exists()) {
                    Log.e("avrdude", "Update config file!");
                    file.delete();
                }
                // Copies the bundled avrdude.conf over in 2048-byte chunks; any failure is only
                // printed.
                InputStream is = assetManager.open("avrdude.conf");
                FileOutputStream os = new FileOutputStream(file);
                byte[] buffer = new byte[2048];
                int readed;
                while ((readed = is.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, readed);
                }
                os.flush();
                is.close();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives one of the backslash-separated strings built above; its int result goes into
     * ProgramEvent.
     */
    private native static int cProg(String args);
    public native static void cCancel();
    /**
     * Called only after programmers is set to a new empty list.
     */
    private native static boolean cGetProgrammerList();
    public native static boolean cGetUSBDevice();
    private native static boolean cGetPartList(List<String> names, List<String> ids);
    /**
     * types is read with names by index; isFuseMemory and isLockMemory accept only type 1.
     */
    private native static boolean cGetPartMemorys(String partName, List<String> names, List<Integer> types);
    /**
     * Returns a part id, or null, which findPartBySignatureFile treats as "no part".
     */
    public native static String cGetPartBySignature(String filepath);
    public native static int cGetFileType(int type);
}
