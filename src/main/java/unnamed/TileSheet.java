/*
 * Decodes an indexed image resource into a 16-bit ARGB4444 pixel array and draws it, either whole
 * or through a clip window, with Nokia's DirectGraphics. Pixels store colour values rather than
 * palette indices, so remapPalette finds each pixel's index by searching the old palette.
 * loadPalette reads replacement palettes from a separate file. Zero is the transparent value, and
 * remapPalette leaves it untouched.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class TileSheet {

	public int width;
	public int height;
	public int colorCount;
	public short[] palette;
	public short[] pixels;

	private TileSheet() {
		palette = new short[32];
	}

	public void release() {
		palette = null;
		pixels = null;
	}

	public void remapPalette(short[] newPalette) {
		if (newPalette == null) {
			return;
		}
		if (newPalette.length != 32) {
			return;
		}
		final int count = this.width * this.height;
		for (int i = 0; i < count; ++i) {
			final short pixel = this.pixels[i];
			if (pixel != 0) {
				// The first palette slot holding the pixel's colour wins, so duplicate colours map
				// to the lowest index.
				for (int j = 0; j < this.colorCount; ++j) {
					if (this.palette[j] == pixel) {
						this.pixels[i] = newPalette[j];
						break;
					}
				}
			}
		}
		this.palette = newPalette;
	}

	public static TileSheet read(final DataInputStream stream) {
		final TileSheet sheet = new TileSheet();
		try {
			sheet.width = stream.readInt();
			sheet.height = stream.readInt();
			// The header holds width and height as ints, then a palette flag and the colour count.
			// Any read failure returns the partly filled sheet. A missing resource gives a sheet
			// of size 0 with no pixels.
			final boolean hasPalette = stream.readByte() > 0;
			sheet.colorCount = stream.readUnsignedByte();
			final int pixelCount = sheet.width * sheet.height;
			sheet.pixels = new short[pixelCount];
			// 0xF000 makes the ARGB4444 colour fully opaque
			if (hasPalette) {
				for (int j = 0; j < sheet.colorCount; ++j) {
					sheet.palette[j] = (short) (stream.readShort() | 0xF000);
				}
			} else {
				for (int j = 0; j < 32; ++j) {
					sheet.palette[j] = (short) (j + 1 | 0xF000);
				}
			}
			for (int j = 0; j < pixelCount; ++j) {
				final int index = stream.readUnsignedByte();
				// Indices at or above colorCount become 0. The opaque palette values never equal
				// 0, so these pixels draw as transparent.
				if (index >= sheet.colorCount) {
					sheet.pixels[j] = 0;
				} else {
					sheet.pixels[j] = sheet.palette[index];
				}
			}
			return sheet;
		} catch (Exception ex) {
			return sheet;
		}
	}

	public static TileSheet load(final String path) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream("".getClass().getResourceAsStream(
					path));
		} catch (Exception ex2) {
		}
		final TileSheet sheet = read(stream);
		try {
			stream.close();
		} catch (Exception ex) {
		}
		return sheet;
	}

	public void draw(final Graphics g, final int x, final int y,
			final int rotation) {
		DirectUtils.getDirectGraphics(g).drawPixels(this.pixels, true, 0,
				this.width, x, y, this.width, this.height, rotation,
				DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public void drawClipped(final Graphics g, final int x, final int y,
			final int left, final int top, final int w, final int h) {
		// The clip is set to the destination rectangle and the whole sheet is drawn shifted by
		// left and top, so only the w by h window at that source position appears. The clip is
		// then reset to a fixed area.
		g.setClip(x, y, w, h);
		DirectUtils.getDirectGraphics(g).drawPixels(this.pixels, true, 0,
				this.width, x - left, y - top, this.width, this.height, 0,
				DirectGraphics.TYPE_USHORT_4444_ARGB);
		g.setClip(0, 0, 128, 128);
	}

	public static int loadPalette(final String path, final short[] out,
			final int index) {
		// Returns -1 for bad arguments; otherwise returns the number of colours read.
		if (index < 0) {
			return -1;
		}
		if (out == null) {
			return -1;
		}
		if (out.length != 32) {
			return -1;
		}
		DataInputStream stream = null;
		int count = 0;
		try {
			stream = new DataInputStream("".getClass().getResourceAsStream(
					path));
			// The file begins with the number of palettes. An index past that number leaves out
			// untouched and returns 0. Index 2 skips 130 bytes to reach the third entry.
			if (index < stream.readUnsignedByte()) {
				// each palette entry is one count byte plus 32 shorts
				stream.skip(65 * index);
				count = stream.readUnsignedByte();
				for (int j = 0; j < count; ++j) {
					out[j] = stream.readShort();
				}
			}
		} catch (Exception ex2) {
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
		return count;
	}
}
