package ru.dornezo.zflasheravr;

public class Part implements Comparable<Part> {
    public final String displayName;
    public final String signature;

    public Part(String displayName, String signature) {
        this.displayName = displayName;
        this.signature = signature;
    }

    @Override
    public int compareTo(Part another) {
        return displayName.compareToIgnoreCase(another.displayName);
    }
}
