/*
 * Carries one text line with its level as a task result; getCode tags every text event with 2.
 */
package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

public class TextEvent implements TaskRunner.TaskResult {
    public final int level;
    public final String text;
    TextEvent(int level, String text) {
        this.level = level;
        this.text = text;
    }
    @Override
    public int getCode() {
        return 2;
    }
}
