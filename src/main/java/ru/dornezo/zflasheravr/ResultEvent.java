package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

/**
 * getCode returns a fixed tag per event class (1 progress, 2 text, 3 program, 4 result), not
 * the stored code.
 */
public class ResultEvent implements TaskRunner.TaskResult {
    public final int code;
    public ResultEvent(int code) {
        this.code = code;
    }
    @Override
    public int getCode() {
        return 4;
    }
}
