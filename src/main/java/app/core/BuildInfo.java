/*
 * Checks for a Samsung maker string, ignoring case, and returns a fixed version label.
 */
package app.core;

import android.os.Build;

public class BuildInfo {
	public static boolean isSamsung() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung");
	}

	public static String getVersionName()  {
		return "2.0" + " GP";
	}
}
