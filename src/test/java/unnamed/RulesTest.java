/*
 * Checks the rules that the game classes follow, calling them straight from the test's own class
 * loader. It covers digit keys and the mirrored keypad, the seven-digit key buffer and its
 * timeout, and row and segment lengths in the "/az" table. It also covers palette remapping on a
 * sheet, the sound player's volume states, which moves an actor may start, and how an attack's
 * result is packed. GameCanvas.numpadLayout, GameCanvas.keyBuffer and SoundPlayer.volume are
 * static, so they are shared across tests, and each test sets them before relying on them. The
 * last test checks that a DataTable reads the same from a stream that returns at most three bytes
 * per read call.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Objects;

import org.junit.jupiter.api.Test;

/** Rules the start-up jobs rest on, on the game's classes and its built resources. */
public class RulesTest {

	@Test
	void keyDigitsAndTheMirroredLayout() {
		// The layout flag is static, so it is put back to false before the assertion that could
		// fail, leaving the next test with the plain layout.
		GameCanvas.numpadLayout = false;
		assertEquals(1, GameCanvas.digitFromKey('1'));
		assertEquals(9, GameCanvas.digitFromKey('9'));
		assertEquals(-1, GameCanvas.digitFromKey('0'));
		// Neither '0' nor the code -6, which Host names LEFT_SOFT, is a digit, so both give -1.
		assertEquals(-1, GameCanvas.digitFromKey(-6));
		GameCanvas.numpadLayout = true;
		int[] mirrored = new int[9];
		for (int d = 1; d <= 9; d++) {
			mirrored[d - 1] = GameCanvas.digitFromKey('0' + d);
		}
		GameCanvas.numpadLayout = false;
		// The mirrored layout reverses each row of three: '1' gives 3, '5' stays 5 and '9' gives
		// 7.
		assertArrayEquals(new int[] { 3, 2, 1, 6, 5, 4, 9, 8, 7 }, mirrored);
	}

	@Test
	void keyBufferKeepsSevenDigitsAndClearsOnNonDigitOrTimeout() throws Exception {
		// The buffer holds one digit per hex nibble, so pushing 1 to 8 shifts the 1 out and leaves
		// 0x2345678.
		GameCanvas.keyBuffer = 0;
		for (int d = 1; d <= 8; d++) {
			GameCanvas.pushDigit(d);
		}
		assertEquals(0x2345678, GameCanvas.keyBuffer);
		GameCanvas.pressKey('*');
		assertEquals(0, GameCanvas.keyBuffer);

		// tickKeyTimer is private, so reflection reaches it. Six ticks keep the buffered 5 and the
		// seventh clears it.
		java.lang.reflect.Method tick = GameCanvas.class.getDeclaredMethod("tickKeyTimer");
		tick.setAccessible(true);
		GameCanvas.pushDigit(5);
		for (int i = 0; i < 6; i++) {
			tick.invoke(null);
		}
		assertEquals(5, GameCanvas.keyBuffer);
		tick.invoke(null);
		assertEquals(0, GameCanvas.keyBuffer);
	}

	@Test
	void groupLengthsRunToTheNextStartAndTheLastToTheCount() {
		DataTable t = new DataTable("/az");
		// "/az" has nine segments, one for each digit key 1 to 9.
		assertEquals(9, t.segmentCount);
		int sum = 0;
		for (int a = 0; a < t.columns; a++) {
			sum += t.rowLength(a);
		}
		// Each row runs to the next row's start and the last runs to count, so the lengths add up
		// to count exactly.
		assertEquals(t.count, sum);
		assertEquals(t.count - t.rowStarts[t.columns - 1], t.rowLength(t.columns - 1));
		// A row or segment one past the end has length 0 rather than throwing.
		assertEquals(0, t.rowLength(t.columns));
		assertEquals(0, t.segmentLength(t.segmentCount));
		int records = 0;
		for (int s = 0; s < t.segmentCount; s++) {
			records += t.segmentLength(s);
		}
		assertEquals(t.recordCount, records);
		// positions wrap within the action's steps; an empty action gives 0
		assertEquals(t.rowStarts[11] + 1, t.valueAt(11, t.rowLength(11) + 1));
		assertEquals(0, t.valueAt(0, 3));
	}

	@Test
	void paletteRemapKeepsTransparentAndUnknownColours() throws Exception {
		// 3 x 1 pixels: colour 0, colour 1 and index 5, beyond colorCount, so transparent
		byte[] file = { 0, 0, 0, 3, 0, 0, 0, 1, 1, 2, 0x01, 0x23, 0x04, 0x56, 0, 1, 5 };
		TileSheet sheet = TileSheet.read(new DataInputStream(new ByteArrayInputStream(file)));
		// Stored colours come back with the alpha nibble forced to F, and index 5, beyond the two
		// stored colours, becomes 0.
		assertArrayEquals(new short[] { (short) 0xF123, (short) 0xF456, 0 }, sheet.pixels);
		short[] palette = new short[32];
		palette[0] = (short) 0xF00F;
		palette[1] = (short) 0xF0F0;
		// A palette of 31 entries changes nothing: pixel 0 keeps 0xF123.
		sheet.remapPalette(new short[31]);
		assertEquals((short) 0xF123, sheet.pixels[0]);
		// 0x0777 matches none of the sheet's colours, so the remap keeps it. Pixel 0, colour 0,
		// becomes palette[0], 0xF00F.
		sheet.pixels[1] = 0x0777;
		sheet.remapPalette(palette);
		assertArrayEquals(new short[] { (short) 0xF00F, 0x0777, 0 }, sheet.pixels);
	}

	@Test
	void soundPlayerVolumeRules() {
		SoundPlayer player = new SoundPlayer(2);
		SoundPlayer.volume = 0;
		player.play();
		// Playing at volume 0 reaches state 1 only. At 300 the volume is clamped to 255 and the
		// state becomes 2.
		assertEquals(1, state(player));
		SoundPlayer.volume = 300;
		player.play();
		assertEquals(255, SoundPlayer.volume);
		assertEquals(2, state(player));
		SoundPlayer.volume = 0;
		player.pause();
		// Pausing at volume 0 is ignored, while pausing at maxVolume drops back to state 1.
		assertEquals(2, state(player));
		SoundPlayer.volume = SoundPlayer.maxVolume;
		player.pause();
		assertEquals(1, state(player));
		player.restart();
		assertEquals(2, state(player));
		// Only s1 to s5 are built, so a player for index 9 stays in state 0.
		assertEquals(0, state(new SoundPlayer(9)));
	}

	@Test
	void movesStartOnlyFromTheirActionsAndCombosNeedTheEarlierKey() {
		Actor p = new Actor(null, new DataTable("/az"));
		p.x = 50;
		p.setAction(1, 0);
		// The last nibble is the newest key: 0x50 ends in 0, which has no move.
		assertEquals(false, p.tryMove(0x50));
		assertEquals(true, p.tryMove(0x5));
		assertEquals(7, p.action);
		assertEquals(true, p.tryMove(0x5));
		assertEquals(8, p.action);
		// From action 8, only the move that needs an earlier 5 applies, so 0x5 fails and 0x55 goes
		// on to action 10.
		assertEquals(false, p.tryMove(0x5));
		assertEquals(true, p.tryMove(0x55));
		assertEquals(10, p.action);
		p.setAction(3, 1);
		// Action 3, stunned, has no moves, so the key is refused and the action stays.
		assertEquals(false, p.tryMove(0x6));
		assertEquals(3, p.action);
		p.setAction(1, 0);
		assertEquals(true, p.tryMove(0x4));
		assertEquals(1, p.facing);
		// '4' walks back by the player's step of 4 and turns: x goes 50 to 46 and facing becomes
		// 1.
		assertEquals(46, p.x);
	}

	@Test
	void hitTestEdgesKnockDownAndPackedResult() throws Exception {
		Actor p = fighter(50), t = fighter(85);
		t.kind = 3;
		t.health = 25;
		p.setAction(7, 0);
		// Cut1 does 10 damage and 25 exceeds it, so the hit returns 0, stuns the target and turns
		// it to face the attacker.
		assertEquals(0, p.tryAttack(t));
		assertEquals(3, t.action);
		assertEquals(1, t.facing);
		t.x = 86;
		// One pixel farther out, or at another depth, the swing misses and returns -1.
		assertEquals(-1, p.tryAttack(t));
		t.x = 85;
		t.y = 26;
		assertEquals(-1, p.tryAttack(t));
		t.y = 20;
		t.health = 5;
		// A knock-out packs the health's low nibble (5), the kind in bits 16 up (3) and bit 20.
		assertEquals(5 + (3 << 16) + (1 << 20), p.tryAttack(t));
		assertEquals(4, t.action);
		// Knock-down, action 4, starts with yOffset 15.
		assertEquals(15, t.yOffset);
		// A target that is already knocked down cannot be hit again.
		assertEquals(-1, p.tryAttack(t));
		t = fighter(85);
		p.setAction(11, 6);
		// Step 6 of action 11 is the special hit: it costs the attacker 30 health, 400 to 370, and
		// knocks the target down.
		assertEquals(0, p.tryAttack(t));
		assertEquals(370, p.health);
		assertEquals(4, t.action);
		// a kill of the player (kind 0) from a health that is a multiple of 16 is still a kill
		t = fighter(85);
		t.health = 32;
		assertEquals(1 << 20, p.tryAttack(t));
	}

	@Test
	void aTableIsReadWholeFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
		// Defines DataTable again from its own class file, so the loader that DataTable's class
		// reports is this one. Every other class still comes from the parent.
		ClassLoader packed = new ClassLoader(RulesTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("unnamed.DataTable")) {
					return super.loadClass(name, resolve);
				}
				try (InputStream in = getParent().getResourceAsStream("unnamed/DataTable.class")) {
					byte[] code = in.readAllBytes();
					return defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			/** Like a packed resource stream: at most 3 bytes a read call. */
			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Each read returns at most 3 bytes, so a reader that assumes one read
						// fills its buffer would end up with a partial table.
						return super.read(b, off, Math.min(len, 3));
					}
				};
			}
		};
		Object table = packed.loadClass("unnamed.DataTable").getConstructor(String.class).newInstance("/az");
		DataTable whole = new DataTable("/az");
		// Every public field must match the normally loaded table. deepEquals compares arrays by
		// content.
		for (Field f : DataTable.class.getFields()) {
			assertTrue(Objects.deepEquals(f.get(whole), table.getClass().getField(f.getName()).get(table)), f.getName());
		}
	}

	private static Actor fighter(int x) throws Exception {
		Actor a = new Actor(frames("/pz"), new DataTable("/az"));
		a.setOverlaySet(frames("/pa"));
		a.health = 400;
		a.x = x;
		a.y = 20;
		a.setAction(1, 0);
		return a;
	}

	/** A FrameSet read from the built file: "".getClass() finds no resource outside the host. */
	private static FrameSet frames(String path) throws Exception {
		FrameSet set = new FrameSet(path);
		// The file is a frame count byte followed by that many sheets, the layout
		// MakeResources.frameSet writes.
		DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream(path));
		set.frameCount = in.readUnsignedByte();
		set.frames = new TileSheet[set.frameCount];
		for (int i = 0; i < set.frameCount; i++) {
			set.frames[i] = TileSheet.read(in);
		}
		return set;
	}

	private static int state(SoundPlayer player) {
		try {
			// The state field is private, so it is read by reflection, and any failure becomes a
			// test error.
			java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("state");
			f.setAccessible(true);
			return f.getInt(player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
