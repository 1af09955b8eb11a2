package ru.dornezo.zflasheravr;

import app.core.TaskRunner;

public class ProgramEvent implements TaskRunner.TaskResult {
    public final byte command;
    public final int arg;
    public final int flags;
    ProgramEvent(byte command, int arg, int flags) {
        this.command = command;
        this.arg = arg;
        this.flags = flags;
    }
    @Override
    public int getCode() {
        return 3;
    }
}
