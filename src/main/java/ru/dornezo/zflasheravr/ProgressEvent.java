/*
 * Reports task progress as a percentage, a message and the elapsed time; getCode tags every
 * progress event with 1 for listeners.
 */
package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

public class ProgressEvent  implements TaskRunner.TaskResult {
    public final int percent;
    public final String message;
    public final double elapsed;
    ProgressEvent(int percent, String message, double elapsed) {
        this.percent = percent;
        this.message = message;
        this.elapsed = elapsed;
    }
    @Override
    public int getCode() {
        return 1;
    }
}
