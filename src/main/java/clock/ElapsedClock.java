/*
 * Reports milliseconds since boot, counting deep sleep, from SystemClock.elapsedRealtime.
 */
package clock;

import android.os.SystemClock;

public class ElapsedClock implements Clock
{
	@Override
	public long getTime() {
		return SystemClock.elapsedRealtime();
	}
}
