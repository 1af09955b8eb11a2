package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

/**
 * getCode returns a fixed tag per event class (1 progress, 2 text, 3 program, 4 result), not
 * the stored format.
 */
public class ResultEvent implements TaskRunner.TaskResult {
    public final int format;
    public ResultEvent(int format) {
        this.format = format;
    }
    @Override
    public int getCode() {
        return 4;
    }
}
