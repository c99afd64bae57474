import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes the game's four resources (/l.png, /t.png, /r, /d) into the folder given as
 * the first argument. The art is a blank placeholder: every image is one flat colour.
 * Run by the Maven build: java src/build/ResourceGenerator.java target/classes
 */
public class ResourceGenerator {

    // (w, h) in px of the 9 tile kinds.
    static final int[] TILE_SIZES = {16,16, 32,16, 48,16, 64,16, 80,16, 16,32, 16,48, 16,80, 32,32};
    // (w, h) of the hotspot kinds 0-6: cloud floor, sinking platform, stepped-on thing,
    // shaking block, spring, walker, hazard.
    static final int[] HOTSPOT_SIZES = {48,16, 48,16, 32,32, 32,32, 32,16, 32,32, 32,16};
    static final int[] HOTSPOT_FRAMES = {1, 1, 5, 1, 3, 3, 3};
    // (w, h) of the item kinds 0-4: goal, key, coin, air, door.
    static final int[] ITEM_SIZES = {64,64, 32,32, 32,32, 32,32, 32,32};
    // goal closed/open; key frames 0-2 and flying away; coin 0-2; air 0-2; door.
    static final int[] ITEM_FRAMES = {2, 4, 3, 3, 1};
    // Where the rising cloud is drawn in each of its 7 wave steps.
    static final int[] CLOUD_WAVE = {0,0, -2,1, -4,2, -6,1, -8,0, -6,-1, -4,-1};
    // Mark over a hidden or ducking enemy, by enemy image 0-15.
    static final int[] ENEMY_MARKS = repeat(16, 16, -14);
    // Mark over a hidden or waking enemy, by attack phase 0-2.
    static final int[] HIDDEN_MARKS = {16,30, 16,28, 16,26};
    // y steps of a floating coin, one a frame.
    static final int[] COIN_BOB = {0, -1, -1, -1, 0, 1, 1, 1};
    // Where each enemy image is drawn from the enemy's corner.
    static final int[] ENEMY_OFFSETS = repeat(16, 0, 0);
    // Player head frames 0-4 (by phase: standing, inflating 1-3, deflated), in px.
    static final int[] HEAD_SIZES = {36,30, 40,36, 44,42, 48,48, 36,24};
    // (dx, dy) of head frames 0-20: 0-4 and mirrored 5-9 as their sizes need; the rest 36x30.
    static final int[] HEAD_OFFSETS = concat(new int[] {0,0, -2,-6, -4,-12, -6,-18, 0,6,
        0,0, -2,-6, -4,-12, -6,-18, 0,6}, repeat(11, 0, 0));
    // Height of the head's top above the feet at each player phase 0-20.
    static final int[] PHASE_HEIGHTS = {46, 52, 58, 64, 40, 46, 52, 58, 64, 40,
        46, 46, 46, 46, 46, 46, 46, 46, 46, 46, 46};
    // The air gauge slides in over 5 steps and out over the rest.
    static final int[] GAUGE_SLIDE = {20, 15, 10, 6, 3, 3, 6, 10, 15, 20};
    static final int[] RANDOM = {20, 3, 31, 0, 12, 2, 27, 38, 7, 19, 0, 1, 25, 33, 4, 16,
        40, 9, 22, 0, 14, 35, 6, 28, 11, 0, 37, 18, 2, 24, 30, 8};

    // The levels in /d. Each section is a list of groups: a kind, then its places.
    // Coordinates are 16-px tiles; every level's floor is row 12, so the map is 14 rows high.

    // Level 0: the regular level, with a hotspot of each kind, enemies 0 and 1, and a door to level 1.
    static final Level LEVEL_0 = new Level(
        new int[][] {{4, 0,12, 5,12, 10,12, 15,12, 20,12, 25,12, 30,12, 35,12, 40,12, 45,12, 50,12, 55,12},
                     {3, 60,12}, {7, 0,2, 0,7, 63,2, 63,7}, {0, 35,11, 41,11}, {2, 49,8}},
        new int[][] {{2, 26,10}, {1, 29,8}, {4, 33,11}, {5, 37,10}, {3, 43,8}, {6, 48,4}, {0, 53,9}},
        new int[][] {{0, 56,12}, {1, 60,12}},
        new int[][] {{0, 14,8}, {1, 11,10, 11,5}, {2, 7,10, 20,10, 20,5, 50,6}, {3, 4,10}},
        new int[][] {{-1, 2,12, -1,0}, {4, 23,10, 1,0}});
    // Level 1: behind level 0's door, with a door back and the enemies 2-6.
    static final Level LEVEL_1 = new Level(
        new int[][] {{4, 0,12, 5,12, 10,12, 15,12, 20,12, 25,12, 30,12, 35,12}, {7, 0,2, 0,7, 39,2, 39,7}},
        new int[][] {},
        new int[][] {{2, 14,12}, {3, 19,12}, {4, 24,12}, {5, 29,12}, {6, 35,12}},
        new int[][] {{0, 32,8}, {1, 16,10}, {2, 8,10, 22,10}, {3, 6,10}},
        new int[][] {{-1, 2,12, -1,0}, {4, 3,10, 0,0}});
    // Level 2: a short time limit (3 s), then the cloud rises a step every other frame.
    static final Level LEVEL_2 = new Level(
        new int[][] {{4, 0,12, 5,12, 10,12}, {0, 15,12}, {7, 0,2, 0,7, 15,2, 15,7}},
        new int[][] {{0, 12,11}},
        new int[][] {},
        new int[][] {{0, 8,8}, {1, 6,10}, {2, 4,10}},
        new int[][] {{-1, 2,12, 3,1}});
    // Level 3: the tutorial level.
    static final Level LEVEL_3 = new Level(
        new int[][] {{4, 0,12, 5,12}, {1, 10,12}, {7, 0,2, 0,7, 11,2, 11,7}},
        new int[][] {},
        new int[][] {},
        new int[][] {{2, 8,10}, {3, 5,10}},
        new int[][] {{-1, 2,12, -1,0}});
    static final Level[] LEVELS = {LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3};

    // Level of each of the 33 map spots; negative is a tutorial. Spot 32 opens the ending.
    static final int[] SPOT_LEVELS = {-3, 0, 2, -3, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1,
        0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1, 0};
    // Tutorial scripts, (step, event) pairs: event >= 0 plays on, -10..-14 waits for that key.
    static final int[] SCRIPT_FIRST = {20,0, 40,-13, 55,-10, 75,0, 80,-11, 100,0, 110,-12, 120,-14, 130,0};
    static final int[] SCRIPT_OTHERS = {10,0, 25,-13, 35,-14, 45,0};

    static class Level {
        final int[][] tiles, hotspots, enemies, items, specials;

        Level(int[][] tiles, int[][] hotspots, int[][] enemies, int[][] items, int[][] specials) {
            this.tiles = tiles;
            this.hotspots = hotspots;
            this.enemies = enemies;
            this.items = items;
            this.specials = specials;
        }

        int coins() {
            for (int[] group : items) if (group[0] == 2) return (group.length - 1) / 2;
            return 0;
        }

        void write(DataOutputStream out) throws IOException {
            section(out, tiles, 2, 0);
            section(out, hotspots, 2, 0);
            section(out, enemies, 2, 0);
            section(out, items, 2, 1);
            section(out, specials, 4, 1);
        }

        // Groups [kind + shift, count, places], as an int length and the bytes.
        static void section(DataOutputStream out, int[][] groups, int stride, int shift) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int[] group : groups) {
                bytes.write(group[0] + shift);
                bytes.write((group.length - 1) / stride);
                for (int i = 1; i < group.length; i++) bytes.write(group[i]);
            }
            out.writeInt(bytes.size());
            bytes.writeTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "l.png"))) {
            out.write(png(176, 208, 0x334477));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "t.png"))) {
            out.write(png(300, 300, 0x66aadd));
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "r")))) {
            writeImages(out);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "d")))) {
            for (Level level : LEVELS) level.write(out);
        }
    }

    static void writeImages(DataOutputStream out) throws IOException {
        image(out, 300, 300, 0xbbeeff);             // level background
        image(out, 300, 300, 0x77bb55);             // level map
        image(out, 300, 300, 0xffaa66);             // ending
        image(out, 16, 16, 0xff2222);               // map cursor, two blink frames
        image(out, 16, 16, 0xaa0000);
        image(out, 12, 12, 0x888888);               // map spot: not played, played, all coins
        image(out, 12, 12, 0xffff66);
        image(out, 12, 12, 0xffaa00);
        image(out, 20, 48, 0xff99cc);               // air gauge panel
        image(out, 24, 24, 0xcc99ff);               // key-hint button
        image(out, 12, 12, 0xff0000);               // "off" mark
        image(out, 24, 24, 0xffffff);               // time-up icon
        image(out, 48, 24, 0x222222);               // left soft-key label
        image(out, 24, 24, 0x222222);               // right soft-key label
        image(out, 16, 16, 0xffcc00);               // coin icon
        image(out, 24, 24, 0x3366ff);               // sound icon
        image(out, 24, 24, 0x33cc66);               // vibration icon
        image(out, 32, 24, 0x66ff66);               // exit question: quit answer (key 8)
        image(out, 32, 24, 0xff6666);               // exit question: stay answer (key 2)
        for (int i = 0; i < 11; i++) image(out, 14, 16, 0x101010 * (i + 2));  // digits 0-9 and "/"
        image(out, 8, 8, 0x000000);                 // bubble pointers left, right, and "more"
        image(out, 8, 8, 0x000000);
        image(out, 8, 8, 0x0000ff);
        bytes(out, TILE_SIZES);
        bytes(out, HOTSPOT_SIZES);
        bytes(out, HOTSPOT_FRAMES);
        bytes(out, ITEM_SIZES);
        bytes(out, ITEM_FRAMES);
        bytes(out, CLOUD_WAVE);
        bytes(out, ENEMY_MARKS);
        bytes(out, HIDDEN_MARKS);
        bytes(out, COIN_BOB);
        bytes(out, ENEMY_OFFSETS);
        image(out, 192, 16, 0xeeeeee);              // cloud, and the fill under it
        image(out, 192, 16, 0xcccccc);
        for (int k = 0; k < 9; k++) image(out, TILE_SIZES[2 * k], TILE_SIZES[2 * k + 1], 0x996633);
        for (int k = 0; k < 7; k++) {
            for (int f = 0; f < HOTSPOT_FRAMES[k]; f++) image(out, HOTSPOT_SIZES[2 * k], HOTSPOT_SIZES[2 * k + 1], 0x660066 + 0x2200 * k);
        }
        for (int k = 0; k < 5; k++) {
            for (int f = 0; f < ITEM_FRAMES[k]; f++) image(out, ITEM_SIZES[2 * k], ITEM_SIZES[2 * k + 1], 0x00aa00 + 0x330000 * k + 0x11 * f);
        }
        for (int i = 0; i < 6; i++) bytes(out, png(45, 44, 0xcc3300));   // enemy, mirrored by the game
        for (int i = 12; i < 16; i++) image(out, 45, 44, 0xcc3300);
        for (int i = 0; i < 3; i++) image(out, 16, 16, 0xdddddd);          // smoke
        for (int i = 0; i < 3; i++) bytes(out, png(16, 16, 0xff6600));   // enemy blow, mirrored
        image(out, 12, 12, 0xffff00);               // mark over a hidden enemy
        image(out, 8, 12, 0xff0000);                // mark over a ducking one
        image(out, 16, 16, 0xffffff);               // stunned enemy, two blink frames
        image(out, 16, 16, 0x999999);
        image(out, 24, 24, 0xffff99);               // spark
        for (int i = 0; i < 5; i++) bytes(out, png(32, 32, 0x2244cc));   // body, mirrored
        for (int i = 0; i < 5; i++) bytes(out, png(HEAD_SIZES[2 * i], HEAD_SIZES[2 * i + 1], 0xffcc99));  // head
        for (int i = 10; i < 21; i++) image(out, 36, 30, 0xffcc99);
        for (int i = 0; i < 6; i++) image(out, 34, 16, 0xeeeecc);          // landing dust, knock-out
        for (int i = 0; i < 5; i++) image(out, 16, 16, 0xff3333);          // strike counter 0-4
        int[] spotTargets = new int[SPOT_LEVELS.length];
        int[] spotPlaces = new int[2 * SPOT_LEVELS.length];
        for (int k = 0; k < SPOT_LEVELS.length - 1; k++) {
            int level = Math.abs(SPOT_LEVELS[k]);
            // Levels 0 and 1 are joined by their doors: a spot on either can take the coins of both.
            spotTargets[k] = level < 2 ? LEVEL_0.coins() + LEVEL_1.coins() : LEVELS[level].coins();
        }
        for (int k = 0; k < SPOT_LEVELS.length; k++) {
            // Spots 0-18 run left to right, the rest back right to left below them.
            spotPlaces[2 * k] = k < 19 ? 10 + 7 * k : 136 - 9 * (k - 19);
            spotPlaces[2 * k + 1] = k < 19 ? 40 : 100;
        }
        bytes(out, SPOT_LEVELS);
        bytes(out, spotPlaces);
        bytes(out, PHASE_HEIGHTS);
        bytes(out, GAUGE_SLIDE);
        bytes(out, RANDOM);
        bytes(out, HEAD_OFFSETS);
        bytes(out, spotTargets);
        ints(out, SCRIPT_FIRST);
        ints(out, SCRIPT_OTHERS);
        out.writeInt(21);
        for (int id = 0; id < 21; id++) {
            // A short tone sequence, each byte as two letters 'A'-'P', high nibble first.
            int[] tone = {0x02, 0x4a, 0x3a, 0x40, 0x04, 0x01, 0x10 + id, 0x0b, 0x00};
            StringBuilder letters = new StringBuilder();
            for (int b : tone) letters.append((char) ('A' + (b >> 4))).append((char) ('A' + (b & 15)));
            out.writeUTF(letters.toString());
        }
    }

    static void image(DataOutputStream out, int width, int height, int rgb) throws IOException {
        bytes(out, png(width, height, rgb));
    }

    static void bytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    static void bytes(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int v : values) out.writeByte(v);
    }

    static void ints(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length * 4);
        for (int v : values) out.writeInt(v);
    }

    static int[] repeat(int times, int a, int b) {
        int[] pairs = new int[2 * times];
        for (int i = 0; i < times; i++) {
            pairs[2 * i] = a;
            pairs[2 * i + 1] = b;
        }
        return pairs;
    }

    static int[] concat(int[] a, int[] b) {
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * A flat-colour PNG: one-colour palette, every row filter 0, the image data in stored
     * (uncompressed) deflate blocks. An image whose (width + 1) * height fits one block has a
     * single IDAT with a single block, all bytes under 128, as the game's mirroring needs.
     */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        byte[] raw = new byte[(width + 1) * height];  // filter 0 and palette index 0 everywhere
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream(zlib);
        z.write(new byte[] {0x78, 0x01});
        for (int at = 0; at == 0 || at < raw.length; ) {
            int n = Math.min(65535, raw.length - at);
            z.writeByte(at + n == raw.length ? 1 : 0);
            z.writeShort(Short.reverseBytes((short) n));
            z.writeShort(Short.reverseBytes((short) ~n));
            z.write(raw, at, n);
            at += n;
        }
        Adler32 adler = new Adler32();
        adler.update(raw);
        z.writeInt((int) adler.getValue());
        chunk(out, "IDAT", zlib.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
