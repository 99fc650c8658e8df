package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a map server reply into a byte array.
 */
public final class StreamReader {

    /**
     * Reads exactly length bytes; the stream ending early is an IOException.
     */
    public static final byte[] readBytes(InputStream in, long length) throws IOException {
        // A length of 0 returns an empty array without reading.
        byte[] data = new byte[(int) length];
        int offset = 0;
        while (offset < data.length) {
            // read may return fewer bytes than asked, so the loop runs until the array is full.
            int n = in.read(data, offset, data.length - offset);
            if (n < 0) {
                throw new IOException("End of stream after " + offset + " of " + length + " bytes");
            }
            offset += n;
        }
        return data;
    }

    /**
     * Reads the stream up to its end.
     */
    public static final byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Only -1 ends the loop. A read of 0 bytes just loops again.
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
