/*
 * Pairs a part's display name with its id, and sorts parts by display name ignoring case, so a
 * list of parts reads alphabetically.
 */
package ru.dornezo.zflasheravr;

public class Part implements Comparable<Part> {
    public final String displayName;
    public final String partId;

    public Part(String displayName, String partId) {
        this.displayName = displayName;
        this.partId = partId;
    }

    @Override
    public int compareTo(Part another) {
        return displayName.compareToIgnoreCase(another.displayName);
    }
}
