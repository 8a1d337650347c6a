/*
 * Loads a numbered script resource: a byte stream of blocks, each a 3-byte header whose first byte
 * counts the 6-byte entries that follow it. It draws the same scrolled strip and background as
 * Animation. advance steps from one block to the next, loadFrame copies one entry of the latest
 * non-empty block into currentFrame, and isDone compares the number of blocks read with
 * frameCount. Construction also rewrites Game's shared lane sizes, and draw depends on them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Scroller {

	public byte baseY;
	public int scrollPos;
	public byte frontIndex;
	public byte stripIndex;
	public byte backIndex;
	public int frameCount;
	public int dataSize;
	private long layerBits;
	public byte[] frameHeader;
	public byte[] currentFrame;
	public int frameNumber;
	public byte[] frameData;
	public int dataOffset;
	public int readPos;
	public byte lastOp;
	private TileSheet layerFront;
	private TileSheet layerBack;
	public int lowerY;

	/**
	 * Besides its own data, this overwrites Game.spriteCounts and the shared lane sizes, so
	 * constructing one changes state used elsewhere. A read error leaves later fields at their
	 * defaults.
	 */
	public Scroller(final int index) {
		this.baseY = 0;
		this.frontIndex = (byte) index;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream("".getClass().getResourceAsStream(
					"/f" + index));
			this.stripIndex = stream.readByte();
			this.backIndex = stream.readByte();
			this.frameCount = stream.readUnsignedShort();
			this.dataSize = stream.readInt();
			this.layerBits = stream.readLong();
			stream.readFully(Game.spriteCounts);
			this.frameData = new byte[this.dataSize];
			stream.readFully(this.frameData);
		} catch (Exception ex) {
		}
		try {
			stream.close();
		} catch (Exception ex2) {
		}
		this.frameHeader = new byte[3];
		this.currentFrame = new byte[6];
		this.frameNumber = 0;
		this.layerFront = TileSheet.load("/b" + this.stripIndex);
		this.layerBack = TileSheet.load("/g" + this.backIndex);
		Game.laneBase = (byte) (this.layerFront.width / 3);
		Game.playerSide = (byte) this.layerFront.height;
		Game.laneOffset = (byte) this.layerBack.width;
		Game.maxDepth = (byte) this.layerBack.height;
		this.scrollPos = 0;
		// lowerY is the top of the background row, directly under the strip.
		this.lowerY = this.baseY + Game.playerSide;
		this.dataOffset = 0;
		this.readPos = 0;
	}

	public void release() {
		this.layerFront.release();
		this.layerBack.release();
		this.layerFront = null;
		this.layerBack = null;
		this.frameHeader = null;
		this.currentFrame = null;
		this.frameData = null;
	}

	/**
	 * Entry frameIndex starts frameIndex * 6 bytes past dataOffset. advance must have run first so
	 * that dataOffset points past a header.
	 */
	public void loadFrame(final int frameIndex) {
		for (int pos = this.dataOffset + frameIndex * 6, j = 0; j < 6; ++j, ++pos) {
			this.currentFrame[j] = this.frameData[pos];
		}
	}

	/**
	 * The skip uses the header still held from the previous block. Example: a first block with
	 * count 2 is read at 0 and sets dataOffset to 3; the next call moves readPos to 0 + 3 + 12 =
	 * 15. A block with count 0 leaves lastOp and dataOffset on the previous block.
	 */
	public void advance() {
		if (this.frameNumber > 0) {
			this.readPos += 3 + this.frameHeader[0] * 6;
		}
		int pos = this.readPos;
		for (int i = 0; i < 3; ++i, ++pos) {
			this.frameHeader[i] = this.frameData[pos];
		}
		++this.frameNumber;
		if (this.frameHeader[0] > 0) {
			this.lastOp = this.frameHeader[0];
			this.dataOffset = this.readPos + 3;
		}
	}

	public boolean isDone() {
		return this.frameNumber >= this.frameCount;
	}

	public void draw(final Graphics g, final int limit) {
		int idx = this.scrollPos / Game.laneBase;
		final int offset = this.scrollPos % Game.laneBase;
		for (int x = -offset; x < limit; x += Game.laneBase, ++idx) {
			// two bits per tile select one of three strip segments
			int bits = (int) (this.layerBits >> (idx << 1) & 0x3L);
			--bits;
			this.layerFront.drawClipped(g, x, this.baseY, bits
					* Game.laneBase, 0, Game.laneBase,
					Game.playerSide);
		}
		int x = -offset;
		while (x < limit) {
			this.layerBack.draw(g, x, this.baseY + Game.playerSide, 0);
			x += Game.laneOffset;
			++idx;
		}
	}
}
