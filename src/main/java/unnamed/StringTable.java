/*
 * Reads fixed-width text records: an unsigned-byte stride, an int count, then stride * count
 * bytes. getString gives "" when the index is out of range or decoding fails. If count was never
 * read, it stays 0, so every lookup gives "".
 */
package unnamed;

import java.io.DataInputStream;

public class StringTable {
    public int stride;
    public int count;
    private byte[] data;

    public void release() {
        data = null;
    }

    public StringTable(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream(path));
        } catch (Exception e1) {
            return;
        }

        try {
            stride = dis.readUnsignedByte();
            count = dis.readInt();
            data = new byte[stride * count];
            dis.readFully(data, 0, stride * count);
            dis.close();
        } catch (Exception ignored) {
        }

        dis = null;
        System.gc();
    }

    public String getString(int idx) {
        // p counts the bytes before the first zero, capped at stride. Example: stride 8 with bytes
        // O, K, 0 gives "OK".
        if (idx < 0 || idx >= count) return "";
        try {
            int p = 0;
            int off = idx * stride;
            // Entries are fixed-width and zero-terminated when shorter than the stride
            for (int i = 0; i < stride && data[off] != 0; i++, off++) p++;
            return new String(data, idx * stride, p, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
