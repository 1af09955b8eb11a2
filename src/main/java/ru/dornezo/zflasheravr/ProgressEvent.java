package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

public class ProgressEvent  implements TaskRunner.TaskResult {
    public final int stage;
    public final String message;
    public final double percent;
    ProgressEvent(int stage, String message, double percent) {
        this.stage = stage;
        this.message = message;
        this.percent = percent;
    }
    @Override
    public int getCode() {
        return 1;
    }
}
