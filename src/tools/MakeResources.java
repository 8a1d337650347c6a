import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resource files into the folder given (the build passes its class folder),
 * in the formats the loaders read: TileSheet.read/loadPalette, FrameSet, DataTable, StringTable,
 * Animation, Scroller and SoundPlayer. Art is blank placeholders, flat rectangles sized for their
 * role; text comes from the UTF-8 files in the folder given second (res/ beside this program).
 */
public class MakeResources {

	static File out;
	static Path text;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		text = Path.of(args[1]);
		palettes();
		pictures();
		sounds();
		strings();
		player();
		enemies();
		stages();
		scenes();
	}

	// ---- palettes: /p holds a count byte, then per palette a count byte and 32 ARGB4444 shorts

	/** Colour 0 of every palette is its sheets' flat colour; 1 to 9 serve frames that need more. */
	static final int[][] PALETTES = {
			// 0 items: 1-3 weapons, 4-5 score, 6-8 health, 9 the arrow
			{ 0x000, 0x999, 0x36f, 0xd42, 0xfc0, 0xfe6, 0x3c3, 0x6f6, 0xf6f, 0xff0 },
			{ 0x26c }, // 1 player body
			{ 0xccc }, // 2 weapon 1
			{ 0x3af }, // 3 weapon 2
			{ 0xf40 }, // 4 weapon 3
			{ 0xc22, 0x222 }, // 5 splash: logo, banner
			{ 0x862 }, // 6 enemy kind 1
			{ 0x585 }, // 7 enemy kind 2
			{ 0xa73 }, // 8 kind 3, props
			{ 0x718 }, // 9 kind 4, the boss
	};

	static void palettes() throws IOException {
		DataOutputStream o = open("p");
		o.writeByte(PALETTES.length);
		for (int[] colours : PALETTES) {
			o.writeByte(32);
			for (int j = 0; j < 32; j++) {
				o.writeShort(0xF000 | (j < colours.length ? colours[j] : 0x888));
			}
		}
		o.close();
	}

	// ---- pictures

	/** A sheet of one flat colour, with its own stored palette (for sheets drawn unremapped). */
	static void sheet(DataOutputStream o, int w, int h, int rgb) throws IOException {
		o.writeInt(w);
		o.writeInt(h);
		o.writeByte(1);
		o.writeByte(1);
		o.writeShort(rgb);
		o.write(new byte[w * h]);
	}

	/**
	 * A FrameSet frame: no stored palette, so colour index c stands for entry c of the palette
	 * that the game lays on the set from /p.
	 */
	static void frame(DataOutputStream o, int w, int h, int c) throws IOException {
		o.writeInt(w);
		o.writeInt(h);
		o.writeByte(0);
		o.writeByte(32);
		byte[] pixels = new byte[w * h];
		java.util.Arrays.fill(pixels, (byte) c);
		o.write(pixels);
	}

	/** Writes a FrameSet; each frame is {width, height} or {width, height, colour index}. */
	static void frameSet(String name, int[][] frames) throws IOException {
		DataOutputStream o = open(name);
		o.writeByte(frames.length);
		for (int[] f : frames) {
			frame(o, f[0], f[1], f.length > 2 ? f[2] : 0);
		}
		o.close();
	}

	/** The body frames every figure has, indexed as the action tables below use them. */
	static final int[][] BODY = {
			{ 16, 36 }, // 0 stand
			{ 18, 35 }, // 1 walk
			{ 22, 36 }, // 2 attack
			{ 18, 34 }, // 3 stunned
			{ 36, 10 }, // 4 lying down
			{ 18, 26 }, // 5 crouching
			{ 24, 38 }, // 6 special
	};

	static void pictures() throws IOException {
		frameSet("pl", new int[][] { { 118, 68, 0 }, { 60, 40, 1 } });
		DataOutputStream o = open("c");
		sheet(o, 128, 128, 0x631);
		o.close();
		o = open("hd");
		sheet(o, 28, 38, 0xdb8);
		o.close();
		frameSet("pi", new int[][] { { 8, 8, 0 }, { 18, 18, 1 }, { 18, 18, 2 }, { 18, 18, 3 },
				{ 10, 10, 4 }, { 12, 10, 5 }, { 10, 8, 6 }, { 12, 8, 7 }, { 14, 10, 8 },
				{ 20, 12, 9 } });
		// the weapon overlay: held, swung, special
		frameSet("pa", new int[][] { { 4, 14 }, { 20, 4 }, { 28, 8 } });
		frameSet("pz", BODY);
	}

	// ---- sounds: an int length, then the bytes the phone's Sound takes

	static void sounds() throws IOException {
		for (int i = 1; i <= 5; i++) {
			DataOutputStream o = open("s" + i);
			byte[] data = { 2, 74, 58, (byte) (64 + i), 0 };
			o.writeInt(data.length);
			o.write(data);
			o.close();
		}
	}

	// ---- strings: a stride byte, an int count, then count zero-padded UTF-8 entries

	static void strings() throws IOException {
		stringTable("h", "help.txt");
		for (String name : new String[] { "t1", "t2", "mt1", "mt2", "mt3", "mt4" }) {
			stringTable(name, name + ".txt");
		}
	}

	static void stringTable(String name, String source) throws IOException {
		List<byte[]> lines = new ArrayList<>();
		int stride = 1;
		for (String line : Files.readAllLines(text.resolve(source), StandardCharsets.UTF_8)) {
			byte[] b = line.getBytes(StandardCharsets.UTF_8);
			lines.add(b);
			stride = Math.max(stride, b.length);
		}
		DataOutputStream o = open(name);
		o.writeByte(stride);
		o.writeInt(lines.size());
		for (byte[] b : lines) {
			o.write(b);
			o.write(new byte[stride - b.length]);
		}
		o.close();
	}

	// ---- action tables (DataTable)

	/**
	 * Collects a DataTable: rows are pictures, steps are grouped by action number, records by
	 * digit segment 1 to 9.
	 */
	static class Table {
		final boolean linked;
		final List<int[]> rows = new ArrayList<>();
		final List<List<int[]>> actions = new ArrayList<>();
		final List<List<int[]>> segments = new ArrayList<>();

		Table(boolean linked) {
			this.linked = linked;
			for (int i = 0; i < 14; i++) {
				actions.add(new ArrayList<>());
			}
			for (int i = 0; i < 9; i++) {
				segments.add(new ArrayList<>());
			}
		}

		/**
		 * Adds a picture: body frame, x anchor, overlay or hit box x and y, weapon frame (linked)
		 * or hit box width, and damage (linked) or hit box height; returns its row.
		 */
		int row(int frame, int anchor, int boxX, int boxY, int weaponOrWidth, int damageOrHeight) {
			rows.add(new int[] { frame, anchor, boxX, boxY, weaponOrWidth, damageOrHeight });
			return rows.size() - 1;
		}

		/**
		 * Adds action a as a chain of steps, one per row given; the last step goes on to action
		 * then. Each step moves by dx, dy and changes yOffset by dOffset as it ends.
		 */
		void action(int a, int then, int dx, int dy, int dOffset, int... stepRows) {
			List<int[]> steps = actions.get(a);
			if (!steps.isEmpty()) {
				// a second call goes on from the first one's last step
				steps.get(steps.size() - 1)[1] = a;
				steps.get(steps.size() - 1)[2] = steps.size();
			}
			for (int i = 0; i < stepRows.length; i++) {
				boolean last = i == stepRows.length - 1;
				steps.add(new int[] { stepRows[i], last ? then : a, last ? 0 : steps.size() + 1,
						dx, dy, dOffset, 0 });
			}
		}

		/**
		 * Adds a move on digit d from action `from` (any step): mask of earlier keys, the action
		 * started, dx, dy and turn (1 turns the figure).
		 */
		void move(int d, int mask, int from, int to, int dx, int dy, int turn) {
			segments.get(d - 1).add(new int[] { mask, from, -1, to, 0, dx, dy, 0, turn });
		}

		void write(String name) throws IOException {
			DataOutputStream o = open(name);
			int count = 0, records = 0;
			for (List<int[]> a : actions) {
				count += a.size();
			}
			for (List<int[]> s : segments) {
				records += s.size();
			}
			o.writeByte(linked ? 1 : 0);
			o.writeByte(rows.size());
			o.writeByte(actions.size());
			o.writeByte(segments.size());
			o.writeByte(count);
			o.writeByte(records);
			for (int field = 0; field < 6; field++) {
				for (int[] r : rows) {
					o.writeByte(r[field]);
				}
			}
			int start = 0;
			for (List<int[]> a : actions) {
				o.writeShort(start);
				start += a.size();
			}
			for (int field = 0; field < 7; field++) {
				for (List<int[]> a : actions) {
					for (int[] step : a) {
						o.writeByte(step[field]);
					}
				}
			}
			start = 0;
			for (List<int[]> s : segments) {
				o.writeShort(start);
				start += s.size();
			}
			for (List<int[]> s : segments) {
				for (int[] r : s) {
					o.writeInt(r[0]);
				}
			}
			for (int field = 1; field < 9; field++) {
				for (List<int[]> s : segments) {
					for (int[] r : s) {
						o.writeByte(r[field]);
					}
				}
			}
			o.close();
		}
	}

	/** Stand 1, dying 2, stunned 3, knocked down 4 (from yOffset 15), walk 5: every figure's. */
	static void commonActions(Table t, int stand, int walk, int stun, int down) {
		t.action(1, 1, 0, 0, 0, stand);
		t.action(2, 0, 0, 0, 0, down, down, down, down, down, down, down, down);
		t.action(3, 1, 0, 0, 0, stun, stun, stun);
		t.action(4, 1, -3, 0, -5, down, down, down);
		t.action(4, 1, 0, 0, 0, down, down, down, stun);
		t.action(5, 1, 0, 0, 0, walk);
	}

	/** Walking from standing or walking: 2 and 8 change depth, 6 forward, 4 back with a turn. */
	static void walkMoves(Table t, int step) {
		for (int from : new int[] { 1, 5 }) {
			t.move(2, 0, from, 5, 0, -5, 0);
			t.move(8, 0, from, 5, 0, 5, 0);
			t.move(6, 0, from, 5, step, 0, 0);
			t.move(4, 0, from, 5, -step, 0, 1);
		}
	}

	/**
	 * A table whose figure holds the weapon overlay /pa, which is also its hit box: the rows and
	 * actions every such figure has. Returns the row of the swung weapon, which does no damage.
	 */
	static int linked(Table t, int step) {
		int stand = t.row(0, 8, 12, 10, 0, 0);
		int walk = t.row(1, 9, 13, 10, 0, 0);
		int stun = t.row(3, 9, 0, 0, -1, 0);
		int down = t.row(4, 18, 0, 0, -1, 0);
		commonActions(t, stand, walk, stun, down);
		walkMoves(t, step);
		return t.row(2, 11, 16, 14, 1, 0);
	}

	static void player() throws IOException {
		Table t = new Table(true);
		int swing = linked(t, 4);
		int stand = 0; // linked() adds the standing row first
		int cut1 = t.row(2, 11, 16, 14, 1, 10);
		int cut2 = t.row(2, 11, 16, 18, 1, 15);
		int cut3 = t.row(2, 11, 16, 10, 1, 25);
		int kick = t.row(2, 11, 16, 22, 1, 20);
		int crouch = t.row(5, 9, 0, 0, -1, 0);
		int windup = t.row(6, 12, 4, 4, 0, 0);
		int special = t.row(6, 12, 18, 14, 2, 40);
		t.action(7, 1, 0, 0, 0, cut1, swing, swing);
		t.action(8, 1, 0, 0, 0, cut2, swing, swing);
		t.action(9, 1, 2, 0, 0, kick, swing, swing);
		t.action(10, 1, 0, 0, 0, cut3, swing, swing, swing);
		// step 6 is the hit, and vibrates
		t.action(11, 1, 0, 0, 0, windup, windup, windup, windup, windup, windup, special, windup);
		t.action(12, 1, 0, 0, 0, crouch, crouch);
		t.action(13, 1, 0, 0, -10, stand, stand, stand, stand, stand, stand);
		// the combo: 5 attacks with 7, again with 8, and a third 5 with the earlier 5 still
		// buffered finishes with 10
		t.move(5, 5, 8, 10, 0, 0, 0);
		t.move(5, 0, 7, 8, 0, 0, 0);
		attackMoves(t, 5, 7);
		attackMoves(t, 1, 9);
		attackMoves(t, 3, 9);
		attackMoves(t, 7, 11);
		attackMoves(t, 9, 11);
		t.write("az");
	}

	/** Kinds 1 to 4: 1 and 2 fight, 3 are props that stand and break, 4 is the boss. */
	static void enemies() throws IOException {
		// kind 1 holds the player's weapon overlay
		Table t = new Table(true);
		int swing = linked(t, 3);
		int cut = t.row(2, 11, 16, 14, 1, 10);
		t.action(7, 1, 0, 0, 0, swing, cut, swing, swing);
		attackMoves(t, 5, 7);
		t.write("a1");
		frameSet("p1", BODY);

		// kind 2 has its own hit box, and the game picks its damage
		t = fighter();
		t.write("a2");
		frameSet("p2", BODY);

		// kind 3, props: no moves, and no attack
		t = new Table(false);
		int stand = t.row(0, 10, 0, 0, 0, 0);
		int stun = t.row(1, 10, 0, 0, 0, 0);
		int down = t.row(2, 13, 0, 0, 0, 0);
		commonActions(t, stand, stand, stun, down);
		t.write("a3");
		frameSet("p3", new int[][] { { 20, 24 }, { 20, 22 }, { 26, 8 } });

		// kind 4, the boss: a fighter with a special attack whose hit, step 7, vibrates
		t = fighter();
		int windup = t.row(6, 12, 0, 0, 0, 0);
		int special = t.row(6, 12, 12, 6, 20, 20);
		t.action(10, 1, 0, 0, 0, windup, windup, windup, windup, windup, windup, windup, special,
				windup);
		attackMoves(t, 1, 10);
		attackMoves(t, 3, 10);
		t.write("a4");
		frameSet("p4", BODY);
	}

	static Table fighter() {
		Table t = new Table(false);
		int stand = t.row(0, 8, 0, 0, 0, 0);
		int walk = t.row(1, 9, 0, 0, 0, 0);
		int stun = t.row(3, 9, 0, 0, 0, 0);
		int down = t.row(4, 18, 0, 0, 0, 0);
		int swing = t.row(2, 11, 0, 0, 0, 0);
		int hit = t.row(2, 11, 16, 12, 12, 8);
		commonActions(t, stand, walk, stun, down);
		t.action(7, 1, 0, 0, 0, swing, hit, swing, swing);
		walkMoves(t, 3);
		attackMoves(t, 5, 7);
		return t;
	}

	static void attackMoves(Table t, int digit, int attack) {
		t.move(digit, 0, 1, attack, 0, 0, 0);
		t.move(digit, 0, 5, attack, 0, 0, 0);
	}

	// ---- stages (/m): strip /b1 and back /g1 serve all of them and the scenes

	/**
	 * Writes stage /m{index}: section widths, the palettes of kinds 1 to 4 (0 leaves a kind out),
	 * and spawns as {section, wave, kind, x in section - 64, depth, facing, health}.
	 */
	static void stage(int index, int unitCount, int[] sections, int[] kinds, int[][] spawns)
			throws IOException {
		DataOutputStream o = open("m" + index);
		o.writeByte(1);
		o.writeByte(1);
		o.writeByte(sections.length);
		o.writeShort(spawns.length);
		o.writeByte(unitCount);
		o.writeLong(stripTiles());
		for (int k : kinds) {
			o.writeByte(k);
		}
		for (int w : sections) {
			o.writeShort(w);
		}
		for (int[] s : spawns) {
			for (int field : s) {
				o.writeByte(field);
			}
		}
		o.close();
	}

	/** Two bits a strip tile, 1 to 3 for the strip's three segments in turn. */
	static long stripTiles() {
		long bits = 0;
		for (int i = 0; i < 32; i++) {
			bits |= (long) (i % 3 + 1) << (i << 1);
		}
		return bits;
	}

	static void stages() throws IOException {
		// the strip: three 64-wide segments, 50 high; the back: 64 wide, 40 deep
		DataOutputStream o = open("b1");
		o.writeInt(192);
		o.writeInt(50);
		o.writeByte(1);
		o.writeByte(3);
		o.writeShort(0x469);
		o.writeShort(0x358);
		o.writeShort(0x247);
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 192; x++) {
				o.writeByte(x / 64);
			}
		}
		o.close();
		o = open("g1");
		sheet(o, 64, 40, 0x765);
		o.close();

		// props' health picks their item: 2 and 3 weapons, 4 and 5 score, 6 to 8 health
		stage(1, 5, new int[] { 200, 200, 200 }, new int[] { 6, 7, 8, 0 }, new int[][] {
				{ 0, 0, 3, 0, 10, 0, 2 }, { 0, 0, 1, 60, 20, 1, 20 },
				{ 0, 1, 2, 100, 10, 1, 20 }, { 0, 1, 1, -50, 30, 0, 20 },
				{ 1, 2, 3, 0, 30, 0, 6 }, { 1, 2, 3, 30, 5, 0, 4 }, { 1, 2, 1, 100, 20, 1, 20 },
				{ 1, 2, 2, 110, 10, 1, 20 },
				{ 2, 3, 3, 20, 10, 0, 8 }, { 2, 3, 1, 80, 20, 1, 20 }, { 2, 3, 2, 100, 30, 1, 20 } });
		stage(3, 6, new int[] { 200, 200 }, new int[] { 6, 7, 8, 0 }, new int[][] {
				{ 0, 0, 3, 10, 20, 0, 3 }, { 0, 0, 2, 80, 10, 1, 20 }, { 0, 0, 1, 100, 30, 1, 20 },
				{ 1, 1, 3, 0, 10, 0, 5 }, { 1, 1, 3, 20, 30, 0, 7 }, { 1, 1, 1, 90, 20, 1, 20 },
				{ 1, 1, 2, 110, 10, 1, 20 } });
		// the last fight: the boss comes first in its wave, so it takes slot 0
		stage(2, 5, new int[] { 200, 200, 200 }, new int[] { 6, 7, 8, 9 }, new int[][] {
				{ 0, 0, 3, 0, 20, 0, 2 }, { 0, 0, 1, 80, 10, 1, 20 }, { 0, 0, 2, 100, 30, 1, 20 },
				{ 1, 1, 3, 10, 10, 0, 6 }, { 1, 1, 1, 90, 20, 1, 25 }, { 1, 1, 2, 110, 30, 1, 25 },
				{ 2, 2, 4, 90, 20, 1, 80 }, { 2, 2, 1, 60, 10, 1, 20 } });
	}

	// ---- scenes (/f): blocks of a 3-byte header (record count, caption, no-slide flag) and
	// 6-byte records (kind, x - 64, depth, action, step, facing); captions in /mt

	static ByteArrayOutputStream blocks;
	static int blockCount;

	/** A block; caption is the string index shifted left once, plus 1 for a second line. */
	static void block(int caption, int still, int[]... records) {
		blocks.write(records.length);
		blocks.write(caption);
		blocks.write(still);
		for (int[] r : records) {
			for (int field : r) {
				blocks.write(field);
			}
		}
		blockCount++;
	}

	/**
	 * The player walks in to a figure of the other kind, they talk, it attacks, they talk again,
	 * and the picture holds before the scene ends.
	 */
	static void scene(int index, int other, int[] kinds) throws IOException {
		blocks = new ByteArrayOutputStream();
		blockCount = 0;
		for (int x = -60; x <= -16; x += 4) {
			block(-1, 0, new int[] { 0, x, 20, 5, 0, 0 }, new int[] { other, 30, 20, 1, 0, 1 });
		}
		int[] player = { 0, -16, 20, 1, 0, 0 };
		block(0, 0, player, new int[] { other, 30, 20, 1, 0, 1 });
		for (int step = 0; step < 4; step++) {
			block(-1, 0, new int[] { 0, -16, 20, 3, step % 3, 0 },
					new int[] { other, 30, 20, other == 3 ? 3 : 7, step % 3, 1 });
		}
		block(1 << 1 | 1, 1, player, new int[] { other, 30, 20, 1, 0, 1 });
		for (int i = 0; i < 6; i++) {
			block(-1, 0);
		}
		block(3 << 1, 0);
		block(-1, 0);
		DataOutputStream o = open("f" + index);
		o.writeByte(1);
		o.writeByte(1);
		o.writeShort(blockCount);
		o.writeInt(blocks.size());
		o.writeLong(stripTiles());
		for (int k : kinds) {
			o.writeByte(k);
		}
		blocks.writeTo(o);
		o.close();
	}

	static void scenes() throws IOException {
		scene(1, 1, new int[] { 6, 0, 0, 0 });
		scene(4, 2, new int[] { 0, 7, 0, 0 });
		scene(2, 3, new int[] { 0, 0, 8, 0 });
		scene(3, 4, new int[] { 0, 0, 0, 9 });
	}

	static DataOutputStream open(String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(out, name)));
	}
}
