/*
 * Copies the first four bytes of source, blends the middle bytes of base toward source, and writes
 * a checksum of everything before them into the last four bytes, most significant byte first. The
 * checksum table is built on first use and kept in a static field that every call shares.
 */
package unnamed;

public final class CrcMixer
{
    private static long[] crcTable;

    // Blends each byte of base toward source by percent and writes a fresh CRC-32 into the last four bytes.
    public static byte[] mixWithChecksum(byte[] base, byte[] source, int percent)
    {
        int length;
        // Output is produced only when source has at least 11 bytes, so that (length - 8) / 3 is
        // positive; shorter input returns null.
        int blocks = ((length = source.length) - 8) / 3;
        byte[] out = null;

        if (base != null && source != null)
        {
            if (blocks > 0)
            {
                out = new byte[length];
                int k;
                for (k = 0; k < 4; k++)
                {
                    out[k] = source[k];
                }
                for (; k < length - 4; k++)
                {
                    int value = base[k] & 0xFF;
                    int diff;
                    if ((diff = (source[k] & 0xFF) - value) != 0)
                    {
                        // Integer division truncates toward zero: base 200, source 100 and percent
                        // 50 give diff -100 and value 150.
                        value += diff * percent / 100;
                    }
                    out[k] = (byte)(value & 0xFF);
                }
                // Starts from all ones and inverts the result, covering every byte before the
                // trailer, including the four copied from source.
                int crc = (int)(updateCrc(4294967295L, out, 0, length - 4) ^ 4294967295L);
                // k now equals length - 4.
                out[k + 3] = (byte)(crc & 0xFF);
                int crcShift1 = crc >> 8;
                out[k + 2] = (byte)(crcShift1 & 0xFF);
                int crcShift2 = crcShift1 >> 8;
                out[k + 1] = (byte)(crcShift2 & 0xFF);
                out[k] = (byte)(crcShift2 >> 8 & 0xFF);
            }
            return out;
        }
        return null;
    }

    private static void buildCrcTable()
    {
        if (crcTable == null)
        {
            crcTable = new long[256];
            for (int i = 0; i < 256; i++)
            {
                long c = (long)i;
                long n = 0;
                while (n < 8)
                {
                    if ((c & 1L) != 0)
                    {
                        c = 3988292384L ^ c >> 1;
                    }
                    else
                    {
                        c = c >> 1;
                    }
                    ++n;
                }
                crcTable[i] = c;
            }
        }
    }

    private static long updateCrc(long crc, byte[] data, int offset, int length)
    {
        long result = crc;
        buildCrcTable();
        for (int i = 0; i < length; i++)
        {
            // Sign extension of the byte has no effect, because only the low eight bits index the
            // table.
            result = crcTable[(int)(result ^ (long)data[offset + i]) & 255] ^ result >> 8;
        }
        return result;
    }
}
