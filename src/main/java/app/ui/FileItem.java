/*
 * A file-list entry with a name and a numeric type. Entries sort with a parent-directory entry
 * first, then directories, then all other entries, each group ordered by name ignoring case.
 */
package app.ui;

public class FileItem implements Comparable<FileItem> {

    private final byte type;//0-file, 1-dir_up, 2-dir, 3-hex, 4-bin, 5-dfu
    private final String name;

    public FileItem(String name, byte type) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    @Override
    public int compareTo(FileItem item) {
        // Only this side's name is checked; a null name here throws IllegalArgumentException.
        if (this.name == null) throw new IllegalArgumentException();
        if (type == 1) return -1;
        if (item.getType() == 1) return 1;
        // Example: a directory "Src" against a hex file "a.hex" gives -1, so the directory sorts
        // ahead even though "a" precedes "s".
        if (type == 2) return item.getType() == 2 ?
                this.name.compareToIgnoreCase(item.getName()) : -1;
        return item.getType() == 2 ?
                1 : this.name.compareToIgnoreCase(item.getName());
    }
}
