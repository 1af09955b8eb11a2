/*
 * Carries a programmer command byte with its result and return code as a task result; getCode tags
 * every instance with 3 for listeners.
 */
package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

public class ProgramEvent implements TaskRunner.TaskResult {
    public final byte command;
    public final int result;
    public final int returnCode;
    ProgramEvent(byte command, int result, int returnCode) {
        this.command = command;
        this.result = result;
        this.returnCode = returnCode;
    }
    @Override
    public int getCode() {
        return 3;
    }
}
