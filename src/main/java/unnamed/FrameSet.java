/*
 * Loads a resource holding an unsigned-byte frame count followed by that many TileSheets. Read
 * errors are swallowed, which can leave later entries null. setPalette remaps every frame and then
 * makes all frames share one 32-entry copy of the palette.
 */
package unnamed;

import java.io.DataInputStream;

public class FrameSet {
    public short[] palette;
    public TileSheet[] frames;
    public int frameCount;

    public FrameSet(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream(path));
            frameCount = dis.readUnsignedByte();
            frames = new TileSheet[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frames[i] = TileSheet.read(dis);
            }
        } catch (Exception ignored) {
        }
        try {
            dis.close();
        } catch (Exception ignored) {
        }
    }

    public void release() {
        for (int i = 0; i < frameCount; i++) {
            frames[i].release();
            frames[i] = null;
        }
        palette = null;
    }

    /**
     * pal must hold at least 32 entries. The frames are remapped before the shared array is set,
     * and afterward one array serves all frames.
     */
    public void setPalette(short[] pal) {
        for (int i = 0; i < frames.length; i++) {
            frames[i].remapPalette(pal);
        }
        palette = null;
        palette = new short[32];
        for (int i = 0; i < 32; i++) {
            palette[i] = pal[i];
        }
        for (int i = 0; i < frames.length; i++) {
            frames[i].palette = palette;
        }
    }
}
