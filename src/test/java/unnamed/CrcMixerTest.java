/*
 * Tests that CrcMixer.mixWithChecksum blends two PLTE chunks byte by byte and replaces the
 * trailing checksum with a CRC32 over the tag and the blended entries. It also tests that a
 * missing or entry-less palette gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.zip.CRC32;

import org.junit.Test;

/** The palette blend that BattleScreen patches into the map image. */
public class CrcMixerTest {

    /** A PLTE chunk as the .pal files hold it: the tag, the RGB entries and the big-endian CRC. */
    private static byte[] plte(int... rgb) {
        // The four tag bytes, the entries, then four checksum bytes that stay zero, so the mixer
        // has to compute its own CRC.
        byte[] chunk = new byte[8 + rgb.length];
        System.arraycopy("PLTE".getBytes(), 0, chunk, 0, 4);
        for (int i = 0; i < rgb.length; i++) {
            chunk[4 + i] = (byte)rgb[i];
        }
        return chunk;
    }

    private static long storedCrc(byte[] chunk) {
        int n = chunk.length;
        // The top byte is masked as a long so that its shift cannot turn the result negative. The
        // value is read big-endian.
        return (chunk[n - 4] & 0xFFL) << 24 | (chunk[n - 3] & 0xFF) << 16 | (chunk[n - 2] & 0xFF) << 8 | chunk[n - 1] & 0xFF;
    }

    @Test
    public void blendsEachEntryAndRewritesTheChecksum() {
        byte[] from = plte(100, 0, 255, 10, 20, 30);
        byte[] to = plte(200, 0, 55, 10, 20, 30);
        // At 33 percent, entry 0 gives 100 + 100 * 33 / 100 = 133. Entry 2 gives 255 - 200 * 33 /
        // 100 = 189, because the division truncates toward zero.
        byte[] out = CrcMixer.mixWithChecksum(from, to, 33);

        // The CRC covers the tag and the entries, but not the four checksum bytes themselves.
        byte[] body = new byte[out.length - 4];
        System.arraycopy(out, 0, body, 0, body.length);
        assertEquals(to.length, out.length);
        assertEquals("PLTE", new String(body, 0, 4));
        assertEquals(133, out[4] & 0xFF);
        assertEquals(189, out[6] & 0xFF);
        CRC32 crc = new CRC32();
        crc.update(body);
        assertEquals(crc.getValue(), storedCrc(out));
    }

    @Test
    public void noPaletteGivesNull() {
        assertNull(CrcMixer.mixWithChecksum(null, plte(1, 2, 3), 50));
        // With no entries, each chunk is only the tag and the empty checksum.
        assertNull(CrcMixer.mixWithChecksum(plte(), plte(), 50));
    }
}
