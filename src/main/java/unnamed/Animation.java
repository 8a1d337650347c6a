/*
 * Loads one numbered level resource into a table of frame durations and per-spawn arrays, then
 * loads its two tile sheets and draws a horizontally scrolled strip above a repeating background.
 * The constructor also writes the sheet sizes into Game's shared lane fields, and draw reads those
 * fields, so draw works only between construction and release. setFrame and nextFrame keep tick
 * counters built by adding up entries of the durations table.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Animation {

	public int lastIndex;
	public int nextIndex;
	public int phase;
	public int prevTick;
	public int tick;
	public int frame;
	public byte id;
	public byte offsetY;
	public int scrollX;
	public int screenY;
	public byte layerA;
	public byte layerB;
	public int frameTotal;
	public int dataSize;
	public int loopCount;
	public int unitCount;
	public short[] durations;
	public byte[] spawnX;
	public byte[] spawnY;
	public byte[] spawnSection;
	public byte[] spawnWave;
	public byte[] spawnKind;
	public byte[] spawnFacing;
	public byte[] spawnHealth;
	private long layerBits;
	private TileSheet layerFront;
	private TileSheet layerBack;

	/**
	 * Also overwrites Game.spriteCounts and the shared lane sizes. A read error leaves
	 * later arrays unallocated or partly filled.
	 */
	public Animation(final int index) {
		this.lastIndex = -1;
		this.offsetY = 0;
		this.id = (byte) index;
		DataInputStream stream = null;
		try {
			// Resources are named "/m" plus the index, so index 3 opens "/m3". If the resource is
			// missing, the first read throws and every array stays null, but the tile sheets are
			// still loaded below.
			stream = new DataInputStream("".getClass().getResourceAsStream(
					"/m" + index));
			this.layerA = stream.readByte();
			this.layerB = stream.readByte();
			this.frameTotal = stream.readUnsignedByte();
			this.dataSize = stream.readUnsignedShort();
			this.unitCount = stream.readUnsignedByte();
			this.layerBits = stream.readLong();
			// Reads as many bytes as the shared Game.spriteCounts array currently holds, so the
			// file layout depends on that array's length at this moment.
			stream.readFully(Game.spriteCounts);
			this.durations = new short[this.frameTotal];
			this.spawnX = new byte[this.dataSize];
			this.spawnY = new byte[this.dataSize];
			this.spawnSection = new byte[this.dataSize];
			this.spawnWave = new byte[this.dataSize];
			this.spawnKind = new byte[this.dataSize];
			this.spawnFacing = new byte[this.dataSize];
			this.spawnHealth = new byte[this.dataSize];
			for (int idx = 0; idx < this.frameTotal; ++idx) {
				this.durations[idx] = stream.readShort();
			}
			// Spawn records are stored as seven interleaved bytes in the order section, wave, kind,
			// x, y, facing, health.
			for (int idx = 0; idx < this.dataSize; ++idx) {
				this.spawnSection[idx] = stream.readByte();
				this.spawnWave[idx] = stream.readByte();
				this.spawnKind[idx] = stream.readByte();
				this.spawnX[idx] = stream.readByte();
				this.spawnY[idx] = stream.readByte();
				this.spawnFacing[idx] = stream.readByte();
				this.spawnHealth[idx] = stream.readByte();
			}
		} catch (Exception ex) {
		}
		try {
			stream.close();
		} catch (Exception ex2) {
		}
		this.layerFront = TileSheet.load("/b" + this.layerA);
		this.layerBack = TileSheet.load("/g" + this.layerB);
		// The front sheet holds three segments side by side, so a 48-pixel-wide sheet gives
		// 16-pixel tiles. Each byte cast keeps only the low eight bits of its size.
		Game.laneBase = (byte) (this.layerFront.width / 3);
		Game.playerSide = (byte) this.layerFront.height;
		Game.laneOffset = (byte) this.layerBack.width;
		Game.maxDepth = (byte) this.layerBack.height;
		this.scrollX = 0;
		// screenY sits 2 pixels below the bottom edge of the front strip.
		this.screenY = this.offsetY + Game.playerSide + 2;
	}

	public void release() {
		this.layerFront.release();
		this.layerBack.release();
		this.layerFront = null;
		this.layerBack = null;
		this.durations = null;
		this.spawnX = null;
		this.spawnY = null;
		this.spawnSection = null;
		this.spawnWave = null;
		this.spawnKind = null;
		this.spawnFacing = null;
		this.spawnHealth = null;
	}

	/**
	 * Example: with scrollX 25 and 16-pixel tiles, drawing starts at tile 1 at x -9, so the partly
	 * scrolled tile is cut off on the left. Tiles are added until x reaches limit.
	 */
	public void draw(final Graphics g, final int limit) {
		int idx = this.scrollX / Game.laneBase;
		int x = -(this.scrollX % Game.laneBase);
		while (x < limit) {
			// two bits per tile select one of three strip segments
			int bits = (int) (this.layerBits >> (idx << 1) & 0x3L);
			--bits;
			this.layerFront.drawClipped(g, x, this.offsetY, bits
					* Game.laneBase, 0, Game.laneBase,
					Game.playerSide);
			x += Game.laneBase;
			++idx;
		}
		// The background repeats every laneOffset pixels directly under the strip and scrolls with
		// the same scrollX.
		for (x = -(this.scrollX % Game.laneOffset); x < limit; x += Game.laneOffset) {
			this.layerBack
					.draw(g, x, this.offsetY + Game.playerSide, 0);
		}
	}

	/**
	 * Adds the next frame's duration to tick but leaves frame unchanged, so calling this twice
	 * before setFrame adds the same duration twice.
	 */
	public void nextFrame() {
		this.nextIndex = this.frame + 1;
		this.tick += this.durations[this.nextIndex];
	}

	/**
	 * Rebuilds both counters from zero: prevTick ends as the start tick of newFrame and tick as
	 * its end. With durations {3, 5, 4}, setFrame(1) gives prevTick 3 and tick 8.
	 */
	public void setFrame(final int newFrame) {
		this.frame = newFrame;
		this.nextIndex = -1;
		this.prevTick = 0;
		this.tick = 0;
		for (int idx = 0; idx <= newFrame; ++idx) {
			this.prevTick = this.tick;
			this.tick += this.durations[idx];
		}
	}
}
