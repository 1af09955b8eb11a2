/*
 * Reports wall-clock time as milliseconds since the Unix epoch.
 */
package clock;

public class WallClock implements Clock {
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
