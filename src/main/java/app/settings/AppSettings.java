/*
 * Holds the app settings in static fields that the whole process shares. loadSettings fills them
 * from the default SharedPreferences, and saveSettings writes part of them back. Until
 * loadSettings runs, the fields hold their initialisers, not stored values. The debug flag is
 * private and changes only through loadSettings and enableDebug.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("unused")
public class AppSettings {

    public static final char[] readFormats = {'i', 's', 'r'};
    /**
     * Index 0 holds 0, so any list built from this array has a zero entry ahead of real rates such
     * as 9600.
     */
    public static final int[] baudRates = {0, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400};
    private static boolean debugMode = false;

    // Common settings
    public static boolean keepScreenOn = true;
    public static String bitClock = "0";
    /**
     * Kept as a String because it is stored and read with getString under "iBaudrate", the same as
     * bitClock.
     */
    public static String baudRate = "0";
    public static byte logLevel = 1;
    public static char readFormat = 'i';

    // Hidden settings
    public static String programmer = "usbasp";
    public static String mcu = "m8";
    public static String partMemory = "flash";
    public static int action = 0;
    public static int flags = 0;
    public static String flashFile = null;
    public static boolean inversionFuses = false;

    /**
     * loadSettings clears this flag, and no code in this class sets it to true.
     */
    public static boolean changed = false;

    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        keepScreenOn = prefs.getBoolean("iKeepScreenOn", true);
        bitClock = prefs.getString("iBitclock", "0");
        baudRate = prefs.getString("iBaudrate", "0");
        // charAt(0) throws StringIndexOutOfBoundsException if an empty string was stored under
        // "iReadFormat".
        readFormat = prefs.getString("iReadFormat", "i").charAt(0);
        // Byte.parseByte throws NumberFormatException if the stored text is not a whole number in
        // -128..127.
        logLevel = Byte.parseByte(prefs.getString("iLogLevel", "1"));
        programmer = prefs.getString("sProgrammer", "");
        mcu = prefs.getString("sMCU", "m8");
        partMemory = prefs.getString("sPartMem", "flash");
        action = prefs.getInt("iAction", 0);
        flags = prefs.getInt("iFlags", 0);
        flashFile = prefs.getString("sFlashFile", null);
        inversionFuses = prefs.getBoolean("bInversionFuses", true);
        debugMode = prefs.getBoolean("bD", false);

        changed = false;
    }

    public static void saveSettings(Context context) {
        // A null context makes this a no-op, so nothing is written.
        if (null == context) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        // Only these seven keys are written; keepScreenOn, bitClock, readFormat, logLevel and
        // inversionFuses keep whatever values are already in storage.
        ed.putString("sProgrammer", programmer);
        ed.putString("sMCU", mcu);
        ed.putString("sPartMem", partMemory);
        ed.putInt("iAction", action);
        ed.putString("sFlashFile", flashFile);
        ed.putString("iBaudrate", baudRate);

        ed.putInt("iFlags", flags);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this call does not wait on I/O.
        ed.apply();
    }

    /**
     * The flag turns on in memory even when nothing is saved. It is written under "bD" only when a
     * context is given and save is true, and loadSettings reads it back from that key.
     */
    public static void enableDebug(Context context, boolean save) {
        debugMode = true;
        if (null != context && save) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("bD", AppSettings.debugMode);
            ed.apply();
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

}
