/*
 * Reads classpath resources into byte arrays or Images, returning null instead of throwing when a
 * resource is missing or unreadable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Reads in 1024-byte blocks, parking each full block in a Vector and joining them at the end:
     * 2500 bytes give two full blocks plus a partial fill of 452, for an array of 2500.
     */
    private static byte[] readAllBytes(InputStream input) throws Exception {
        Vector chunks = new Vector();
        byte[] block = new byte[1024];
        int fill = 0;

        int read = 0;
        // The first pass adds 0 and changes nothing; the loop ends when read returns -1 at end of
        // stream.
        do {
            if ((fill += read) == 1024) {
                chunks.addElement(block);
                block = new byte[1024];
                fill = 0;
            }
        } while ((read = input.read(block, fill, 1024 - fill)) > 0);

        byte[] bytes = new byte[chunks.size() * 1024 + fill];
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            System.arraycopy(chunk, 0, bytes, i * 1024, chunk.length);
        }

        if (fill > 0) {
            System.arraycopy(block, 0, bytes, chunks.size() * 1024, fill);
        }

        return bytes;
    }

    public static byte[] readResourceBytes(String resourcePath) {
        byte[] bytes = null;

        try {
            InputStream stream = openResource(resourcePath);

            try {
                bytes = readAllBytes(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {}

        return bytes;
    }

    public static Image loadImage(String resourcePath) {
        Image img = null;
        try {
            img = Image.createImage(resourcePath);
        } catch (Exception error) {
            img = null;
        }
        return img;
    }

    /**
     * A path starting with '/' is looked up from the classpath root; a missing resource wraps a
     * null stream whose first read fails, which readResourceBytes turns into null.
     */
    public static final DataInputStream openResource(String resourcePath) {
        return new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
    }
}
