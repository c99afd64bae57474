/*
 * Checks a first start and the image decoder. Starting must show the loading bar for a while and
 * create store "s" with one record, holding defaults for spot 0 and sound. The game's mirrorImage
 * is compared against the platform's own PNG decoder on a small palette PNG built here. That PNG
 * holds its data in one stored deflate block, so no compression library is involved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletLoadsCreatesItsProgressAndOpensTheTitle() throws Exception {
        GameCanvas canvas = Phone.start();
        // loadTicks above 10 shows that the loading bar ran for more than ten ticks before the
        // title.
        assertTrue("progress bar", canvas.loadTicks > 10);
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The first start writes one record of saveSize + 7 bytes. Spot 0's byte is -1, meaning
        // unplayed, and byte 34, sound, is 1.
        assertEquals(GameCanvas.saveSize + 7, record.length);
        assertEquals("spot 0 not played", -1, record[0]);
        assertEquals("sound on", 1, record[34]);
        assertEquals(21, GameCanvas.player.headImages.length);
        Phone.assertNothingThrown();
    }

    @Test
    public void decodedImagesAreTheMirrorOfTheirPng() throws Exception {
        Phone.start();
        // Two rows of five palette indices. Palette entry i is grey i * 0x010101, so index 200
        // becomes 0xC8C8C8 and every decoded colour shows its index in each channel.
        int[][] rows = {{0, 1, 1, 2, 0}, {2, 200, 0, 130, 1}};
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) palette[i] = i * 0x010101;
        byte[] png = storedPng(rows, palette);
        Image stored = Image.createImage(png, 0, png.length);
        Image mirrored = GameCanvas.mirrorImage(png);
        assertEquals(5, mirrored.getWidth());
        assertEquals(2, mirrored.getHeight());
        for (int y = 0; y < 2; y++) {
            int[] left = new int[5], right = new int[5];
            stored.getRGB(left, 0, 5, 0, y, 5, 1);
            mirrored.getRGB(right, 0, 5, 0, y, 5, 1);
            for (int x = 0; x < 5; x++) {
                // Alpha is masked off before comparing with the palette. Pixel x of the platform's
                // image must equal pixel 4 - x of the mirrored one, a left-right flip.
                assertEquals(palette[rows[y][x]], left[x] & 0xffffff);
                assertEquals(left[x], right[4 - x]);
            }
        }
        // The PNG is rebuilt and compared byte for byte to show that mirrorImage left the array it
        // was given unchanged.
        assertArrayEquals("the source is left as it was", storedPng(rows, palette), png);
    }

    // A palette PNG whose image data is one stored deflate block, as the game's images are.
    private static byte[] storedPng(int[][] rows, int[] palette) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int[] row : rows) {
            // Each scanline begins with filter byte 0, which means no filter. One index byte per
            // pixel follows, as bit depth 8 with colour type 3 requires.
            raw.write(0);
            for (int index : row) raw.write(index);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream(idat);
        int n = raw.size();
        // zlib header 0x78 0x01, then a single stored deflate block. Byte 1 marks it final and
        // stored, followed by LEN in little-endian order and NLEN, its complement. For two rows of
        // 1 + 5 bytes, n = 12 gives 12, 0, 0xF3, 0xFF.
        z.write(new byte[] {0x78, 0x01, 1, (byte) n, (byte) (n >> 8), (byte) ~n, (byte) (~n >> 8)});
        raw.writeTo(z);
        java.util.zip.Adler32 adler = new java.util.zip.Adler32();
        adler.update(raw.toByteArray());
        // The zlib stream ends with the Adler-32 of the uncompressed bytes, which writeInt writes
        // big-endian as zlib requires.
        z.writeInt((int) adler.getValue());
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        // PLTE holds 3 bytes, red, green and blue, for each of the 256 entries, taken from the
        // palette ints.
        for (int rgb : palette) plte.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR gives width and height as 4-byte big-endian values with only the low byte set, so
        // neither can exceed 255. Then come bit depth 8, colour type 3 (palette) and 0 for
        // compression, filter and interlace.
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) rows[0].length, 0, 0, 0, (byte) rows.length, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", plte.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    /**
     * A PNG chunk is its data length, its 4-letter type, the data, and a CRC-32 taken over type
     * and data only.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
