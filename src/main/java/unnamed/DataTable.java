/*
 * Reads a table resource that is stored column by column: a header of counts, six per-row byte
 * arrays, group start offsets, seven arrays of group entries, segment start offsets, record
 * offsets and eight per-record arrays. The start offsets split the entries and the records into
 * consecutive groups, and rowLength, valueAt and segmentLength turn those offsets into lengths and
 * wrapped positions. A read failure stops loading at that point and leaves the remaining arrays
 * null or zero-filled. release drops every array.
 */
package unnamed;

import java.io.DataInputStream;

public class DataTable {

	public int rows;
	public int columns;
	public int segmentCount;
	public int count;
	public int recordCount;
	public byte[] rowTypes;
	public byte[] rowLevels;
	public byte[] rowFlags;
	public byte[] rowAnchors;
	public byte[] rowWidths;
	public byte[] rowHeights;
	public byte[] colA;
	public byte[] colB;
	public byte[] colC;
	public byte[] colD;
	public byte[] colE;
	public byte[] colF;
	public byte[] colG;
	public int[] recordOffsets;
	public byte[] recA;
	public byte[] recB;
	public byte[] recC;
	public byte[] recD;
	public byte[] recE;
	public byte[] recF;
	public byte[] recG;
	public byte[] recH;
	/**
	 * Holds one entry per group, columns entries in all: the index in colA to colG where that
	 * group begins. Lengths are taken as differences of neighbouring entries, so the starts must
	 * be in ascending order.
	 */
	public short[] rowStarts;
	/**
	 * Holds the index in recA to recH where each segment begins. These starts are read and used
	 * the same way as rowStarts.
	 */
	public short[] segmentStarts;
	public boolean linked;

	public DataTable(final String path) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream(
					path));
			// The header is six bytes: a link flag followed by five unsigned counts, so no count
			// can exceed 255.
			this.linked = (stream.readByte() > 0);
			this.rows = stream.readUnsignedByte();
			this.columns = stream.readUnsignedByte();
			this.segmentCount = stream.readUnsignedByte();
			this.count = stream.readUnsignedByte();
			this.recordCount = stream.readUnsignedByte();
			this.rowTypes = new byte[this.rows];
			this.rowLevels = new byte[this.rows];
			this.rowFlags = new byte[this.rows];
			this.rowAnchors = new byte[this.rows];
			this.rowWidths = new byte[this.rows];
			this.rowHeights = new byte[this.rows];
			this.rowStarts = new short[this.columns];
			this.colA = new byte[this.count];
			this.colB = new byte[this.count];
			this.colC = new byte[this.count];
			this.colD = new byte[this.count];
			this.colE = new byte[this.count];
			this.colF = new byte[this.count];
			this.colG = new byte[this.count];
			this.segmentStarts = new short[this.segmentCount];
			this.recordOffsets = new int[this.recordCount];
			this.recA = new byte[this.recordCount];
			this.recB = new byte[this.recordCount];
			this.recC = new byte[this.recordCount];
			this.recD = new byte[this.recordCount];
			this.recE = new byte[this.recordCount];
			this.recF = new byte[this.recordCount];
			this.recG = new byte[this.recordCount];
			this.recH = new byte[this.recordCount];
			// Each array is stored whole, one after another, so the order of these reads must
			// match the file exactly.
			stream.readFully(this.rowTypes);
			stream.readFully(this.rowLevels);
			stream.readFully(this.rowFlags);
			stream.readFully(this.rowAnchors);
			stream.readFully(this.rowWidths);
			stream.readFully(this.rowHeights);
			for (int idx = 0; idx < this.columns; ++idx) {
				this.rowStarts[idx] = stream.readShort();
			}
			stream.readFully(this.colA);
			stream.readFully(this.colB);
			stream.readFully(this.colC);
			stream.readFully(this.colD);
			stream.readFully(this.colE);
			stream.readFully(this.colF);
			stream.readFully(this.colG);
			for (int idx = 0; idx < this.segmentCount; ++idx) {
				this.segmentStarts[idx] = stream.readShort();
			}
			for (int idx = 0; idx < this.recordCount; ++idx) {
				this.recordOffsets[idx] = stream.readInt();
			}
			stream.readFully(this.recA);
			stream.readFully(this.recB);
			stream.readFully(this.recC);
			stream.readFully(this.recD);
			stream.readFully(this.recE);
			stream.readFully(this.recF);
			stream.readFully(this.recG);
			stream.readFully(this.recH);
		} catch (Exception ex2) {
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	public void release() {
		this.rowTypes = null;
		this.rowLevels = null;
		this.rowFlags = null;
		this.rowAnchors = null;
		this.rowWidths = null;
		this.rowHeights = null;
		this.colA = null;
		this.colB = null;
		this.colC = null;
		this.colD = null;
		this.colE = null;
		this.colF = null;
		this.colG = null;
		this.recordOffsets = null;
		this.recA = null;
		this.recB = null;
		this.recC = null;
		this.recD = null;
		this.recE = null;
		this.recF = null;
		this.recG = null;
		this.recH = null;
		this.rowStarts = null;
		this.segmentStarts = null;
	}

	/**
	 * Returns an index into the col arrays, not a value, with pos wrapped inside group index. With
	 * rowStarts {0, 4, 9} and count 12, valueAt(1, 7) is 4 + 7 % 5 = 6. An empty group or an index
	 * past the last group gives 0.
	 */
	public int valueAt(final int index, final int pos) {
		final int length = this.rowLength(index);
		if (length > 0) {
			return this.rowStarts[index] + pos % length;
		}
		return 0;
	}

	/**
	 * The last group runs up to count, and every other group ends where the next one begins. With
	 * rowStarts {0, 4, 9} and count 12, the lengths are 4, 5 and 3.
	 */
	public int rowLength(final int index) {
		if (index >= this.columns) {
			return 0;
		}
		if (index == this.columns - 1) {
			return this.count - this.rowStarts[index];
		}
		return this.rowStarts[index + 1] - this.rowStarts[index];
	}

	/**
	 * Uses the same scheme over segmentStarts, with the last segment ending at recordCount. An
	 * index past the last segment gives 0.
	 */
	public int segmentLength(final int index) {
		if (index >= this.segmentCount) {
			return 0;
		}
		if (index == this.segmentCount - 1) {
			return this.recordCount - this.segmentStarts[index];
		}
		return this.segmentStarts[index + 1] - this.segmentStarts[index];
	}
}
