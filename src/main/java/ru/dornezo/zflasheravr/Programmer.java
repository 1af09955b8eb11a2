/*
 * Describes one programmer by id and description, with a serial flag and a mutable selected mark;
 * sorting puts selected programmers first, then orders by id ignoring case.
 */
package ru.dornezo.zflasheravr;

public class Programmer implements Comparable<Programmer> {
    public final String description;
    public final String programmerId;
    public boolean selected;
    public final boolean serial;

    public Programmer(String programmer, String desc, boolean serial) {
        description = desc;
        programmerId = programmer;
        selected = false;
        this.serial = serial;
    }

    @Override
    public int compareTo(Programmer another) {
        if (selected && !another.selected) return -1;
        if (!selected && another.selected) return 1;
        return programmerId.compareToIgnoreCase(another.programmerId);
    }
}
