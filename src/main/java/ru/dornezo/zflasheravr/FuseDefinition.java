package ru.dornezo.zflasheravr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Fuse and lock bit descriptions of a part, read from the asset fuses/<display name>.txt. The
 * file holds one block per memory, blocks parted by a blank line: a header line
 * "<memory> <name>", then one line per bit "<mask> <title> <description>".
 */
public class FuseDefinition {

    public static class FuseInfo {
        public final String memoryName;
        public final String name;
        public final FuseBit[] bits;

        private FuseInfo(String memoryName, String name, FuseBit[] bits) {
            this.memoryName = memoryName;
            this.name = name;
            this.bits = bits;
        }
    }

    /**
     * Ordered by mask, highest bit first.
     */
    public static class FuseBit implements Comparable<FuseBit> {
        public final int mask;
        public final String title;
        public final String desc;

        private FuseBit(int mask, String title, String desc) {
            this.mask = mask;
            this.title = title;
            this.desc = desc;
        }

        @Override
        public int compareTo(FuseBit another) {
            return Integer.compare(another.mask, mask);
        }
    }

    /**
     * Returns null when the part has no description.
     */
    public static FuseInfo[] getFuseInfos(Context context, String partDisplayName) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("fuses/" + partDisplayName + ".txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line.trim()).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        String[] blocks = text.toString().trim().split("\n\n+");
        FuseInfo[] infos = new FuseInfo[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            String[] lines = blocks[i].split("\n");
            String[] header = lines[0].split("\\s+", 2);
            FuseBit[] bits = new FuseBit[lines.length - 1];
            for (int j = 1; j < lines.length; j++) {
                String[] fields = lines[j].split("\\s+", 3);
                bits[j - 1] = new FuseBit(Integer.decode(fields[0]), fields[1], fields[2]);
            }
            infos[i] = new FuseInfo(header[0], header[1], bits);
        }
        return infos;
    }
}
