/*
 * Static helpers for hex formatting, lenient integer parsing, Uri name and size lookups, persisted
 * Uri permissions, opening raw file descriptors, reading files and counting bits in a byte. The
 * Uri helpers handle the "file" scheme directly and send other schemes through the ContentResolver
 * of the context returned by ZApp.getAppContext. If that call yields no context, they report
 * failure with null or -1. Apart from the constant digit table, the methods share no state.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import ru.dornezo.zflasheravr.ZApp;

public class IoUtils
{
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    public static String byteToHex(byte b)
    {
        return intToHex(b & 0xFF);
    }

    public static String intToHex(int value)
    {
        char[] digit = new char[2];
        // Only the low 8 bits are formatted: 300 & 0xFF is 44, which gives digits 2 and C, so the
        // result is "0x2C".
        digit[0] = HEX_DIGITS[(value & 0xFF) / 16];
        digit[1] = HEX_DIGITS[(value & 0xFF) % 16];
        return "0x" + digit[0] + digit[1];
    }

    public static int parseIntOrDefault(String value, int defValue)
    {
        try
        {
            // A null or malformed string throws NumberFormatException, which is caught, so
            // defValue is returned.
            return Integer.parseInt(value, 10);
        } catch(Exception ignored) {}
        return defValue;
    }

    // Parses an optional '-' followed by leading decimal digits; stops at the first non-digit.
    public static int parseLeadingInt(String value)
    {
        if(value == null || value.length() < 1)
            return 0;
        int sign = '+';
        int position = 0;
        if (value.charAt(0) == '-')
        {
            sign = '-';
            position = 1;
        }
        int result = 0;
        // With no leading digits the result is 0: "-12ab" gives -12, while "abc" and "-" both give
        // 0.
        while (value.length() > position && value.charAt(position) >= '0' && value.charAt(position) <= '9')
            result = result * 10 + (value.charAt(position++) - '0');
        if (sign == '-')
            result = -result;
        return result;
    }

    public static int parseIntAuto(String value)
    {
        if(value == null)
            throw new NumberFormatException();
        value = value.trim().toLowerCase();
        if(value.startsWith("0x"))
            return Integer.parseInt(value.substring(2), 16);
        return Integer.parseInt(value, 10);
    }

    public static String getDisplayName(Context context, Uri uri)
    {
        if("file".equals(uri.getScheme()))
        {
            String path = uri.getPath();
            if(path == null)
                return null;
            return new File(path).getName();
        }
        if((context = ZApp.getAppContext(context)) == null)
            return null;
        Cursor cursor = null;
        try {
            // Takes DISPLAY_NAME from the first row. An empty cursor or a missing column makes the
            // read throw, and the method returns null; the finally block closes the cursor on
            // every path.
            if((cursor = context.getContentResolver().query(uri, null, null, null, null)) != null)
            {
                int col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                return cursor.getString(col);
            }
        }
        catch(Exception ignored) {}
        finally {
            if(cursor != null)
                cursor.close();
        }
        return null;
    }

    public static String getFilePath(Uri uri)
    {
        if(uri != null && "file".equals(uri.getScheme()))
            return uri.getPath();
        return null;
    }

    public static long getFileSize(Context context, Uri uri)
    {
        if("file".equals(uri.getScheme()))
            return -1;
        if((context = ZApp.getAppContext(context)) == null)
            return -1;
        Cursor cursor = null;
        try {
            if((cursor = context.getContentResolver().query(uri, null, null, null, null)) != null)
            {
                int col = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                return cursor.getLong(col);
            }
        }
        catch(Exception ignored) {}
        finally {
            if(cursor != null)
                cursor.close();
        }
        return -1;
    }

    public static int indexOfChar(char[] data, char value, int def)
    {
        // Returns the index of the first match, or def if none matches: 'b' in {a, b, b} gives 1.
        for(int i = 0; i < data.length; i++)
            if(data[i] == value)
            {
                def = i;
                break;
            }
        return def;
    }

    public static int indexOfInt(int[] data, int value, int def)
    {
        for(int i = 0; i < data.length; i++)
            if(data[i] == value)
            {
                def = i;
                break;
            }
        return def;
    }

    // Releases persisted permissions of the given kind (FLAG_GRANT_READ_URI_PERMISSION or
    // FLAG_GRANT_WRITE_URI_PERMISSION), then persists the new uri.
    public static void takePersistablePermission(Context context, Uri uri, int mode)
    {
        if((context = ZApp.getAppContext(context)) == null)
            return;
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> list = resolver.getPersistedUriPermissions();
        for(UriPermission perm : list)
        {
            // mode must be exactly one of the two flags. A combined value matches neither test, so
            // nothing is released. Each matching grant is released with both flags.
            if((perm.isReadPermission() && mode == Intent.FLAG_GRANT_READ_URI_PERMISSION) || (perm.isWritePermission() && mode == Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                resolver.releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if(uri != null)
        {
            try {
                // A SecurityException, for example when the Uri was not granted persistably, is
                // swallowed, so the earlier grants stay released and no new one is stored.
                resolver.takePersistableUriPermission(uri, mode);
            } catch(SecurityException ignored) {}
        }
    }

    public static Uri getPersistedUri(Context context, int oper)
    {
        if((context = ZApp.getAppContext(context)) != null)
        {
            ContentResolver resolver = context.getContentResolver();
            List<UriPermission> list = resolver.getPersistedUriPermissions();
            for(UriPermission perm : list)
            {
                // Returns the first matching grant in the order the resolver lists them.
                if((perm.isReadPermission() && oper == Intent.FLAG_GRANT_READ_URI_PERMISSION) || (perm.isWritePermission() && oper == Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    return perm.getUri();
            }
        }
        return null;
    }

    // Returns a detached native file descriptor, or -1 on failure.
    public static int openFd(Context context, Uri uri, boolean read)
    {
        try {
            if(uri == null)
                return -1;
            ParcelFileDescriptor pfd = null;
            if("file".equals(uri.getScheme()))
            {
                String path = uri.getPath();
                if(path == null)
                    return -1;
                // For writing, the file is opened read-write, created if missing and truncated to
                // zero length.
                pfd = ParcelFileDescriptor.open(new File(path), read ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            }
            else if((context = ZApp.getAppContext(context)) != null)
            {
                String mode = read ? "r" : "w";
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    pfd = ProxyFileOpener.openDescriptor(context, uri, mode);
                else
                    pfd = context.getContentResolver().openFileDescriptor(uri, mode);
            }
            // detachFd hands ownership of the descriptor to the caller, who must close it. Any
            // exception, or an unavailable context, gives -1.
            return pfd != null ? pfd.detachFd() : -1;
        } catch (Exception ignored) {}
        return -1;
    }

    public static byte[] readBytes(File in, int size)
    {
        // A negative size throws here, outside the try, and so reaches the caller.
        byte[] data = new byte[size];
        try (FileInputStream fis = new FileInputStream(in)) {
            DataInputStream dis = new DataInputStream(fis);
            // Reads exactly size bytes from the file's start. If the file is shorter, readFully
            // throws EOFException, and the method returns null.
            dis.readFully(data);
            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    public static int countSetBits(int f)
    {
        int ret = 0;
        // Only the low 8 bits are counted: 0x1F3 has low byte 0xF3, binary 11110011, which gives
        // 6.
        for(int i = 1; i < 0x100; i <<= 1)
            if((f & i) != 0)
                ret++;
        return ret;
    }

    public static int lowestSetBitIndex(int f)
    {
        int i = 1, index = 0;
        // For 0x28 (binary 00101000) the result is 3. The method returns 0 both when bit 0 is set
        // and when none of the low 8 bits is set.
        for(; i < 0x100; i <<= 1, index++)
            if((f & i) != 0)
                return index;
        return 0;
    }

    public static int toUnsignedInt(byte b)
    {
        // For example, (byte) -2 becomes 254.
        return b & 0xFF;
    }

    public static int toUnsignedByte(int b)
    {
        // Keeps the low 8 bits, so 257 becomes 1.
        return b & 0xFF;
    }
}
