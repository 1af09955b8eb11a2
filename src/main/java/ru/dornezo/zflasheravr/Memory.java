/*
 * Holds one memory of a part: its type, an optional fuse description, and a current and saved
 * value that both start at -1. Sorting puts flash first, then higher types, then names in
 * alphabetical order.
 */
package ru.dornezo.zflasheravr;

public class Memory implements Comparable<Memory> {
    public final String memName;
    public final int type;
    public final FuseDefinition.FuseInfo spec;
    public int value;
    public int savedValue;

    public Memory(String memName, int type, FuseDefinition.FuseInfo pSpec) {
        this.memName = memName;
        this.type = type;
        this.spec = pSpec;
        this.value = -1;
        this.savedValue = -1;
    }

    @Override
    public int compareTo(Memory another) {
        // Flash ranks as Integer.MAX_VALUE whatever its type. Comparing flash with a type-2 memory
        // gives -1, so flash sorts first.
        int i1 = !memName.equals("flash") ? type : Integer.MAX_VALUE;
        int i2 = !another.memName.equals("flash") ? another.type : Integer.MAX_VALUE;
        if (i1 < i2) return 1;
        if (i1 > i2) return -1;
        return memName.compareTo(another.memName);
    }
}
