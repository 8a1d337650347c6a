/*
 * Builds game stages by reflection on classes the running host loaded, then steps them by hand,
 * with no key input. One host is started for the whole class. Each test makes its own Game through
 * stage(), and frame() runs update and then paint onto a 128 by 128 offscreen image. The tests
 * check wave spawning and section opening, camera easing and clamping, item drops and pickups,
 * empty scene blocks, caption timing and paging in story text.
 */
package valdador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valdador.Host.call;
import static valdador.Host.get;
import static valdador.Host.num;
import static valdador.Host.set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules of fights, scenes and story text, on stages of the game's own classes that the test
 * steps frame by frame inside the running host.
 */
public class StageRulesTest {

	static Host host;
	static Graphics g;

	@BeforeAll
	static void start() {
		host = Host.atTitle();
		g = Image.createImage(128, 128).getGraphics();
	}

	/** A stage of its own, loaded as the game loads entry index of stageOrder. */
	static Object stage(int index) throws Exception {
		// The state is taken from the low four bits of the stageOrder entry, the same value the
		// whole-game test expects for each stage. initState runs once more for that state.
		Object s = host.type("unnamed.Game").getConstructor().newInstance();
		call(s, "initState");
		call(s, "setState", 62);
		call(s, "setState", 0);
		set(s, "stageIndex", (byte) index);
		call(s, "setState", ((byte[]) get(s, "stageOrder"))[index] & 15);
		call(s, "initState");
		return s;
	}

	static void frame(Object s) {
		call(s, "update");
		call(s, "paint", g);
	}

	static Object actor(Object s, int slot) {
		return ((Object[]) get(s, "actors"))[slot];
	}

	static void unlinkAll(Object s) {
		for (Object a : (Object[]) get(s, "actors")) {
			set(a, "linked", false);
		}
	}

	@Test
	void wavesSpawnInFileOrderAndSectionsOpenInTurn() throws Exception {
		Object s = stage(2), level = get(s, "level");
		assertEquals(0, num(level, "lastIndex"));
		assertEquals(200, num(level, "tick"));
		// Spawn x values are stored less 64, so a spawn at 60 stands at 124.
		assertEquals(124, num(actor(s, 1), "x"));
		assertEquals(100, num(actor(s, 1), "health"));
		assertEquals(2, num(actor(s, 0), "health"));
		// Unlinking every actor clears the wave, so spawnEnemies brings in the next one. The
		// second clear opens section 1 and moves the edge from 200 to 400.
		unlinkAll(s);
		call(s, "spawnEnemies");
		assertEquals(1, num(level, "lastIndex"));
		unlinkAll(s);
		call(s, "spawnEnemies");
		assertEquals(1, num(level, "nextIndex"));
		assertEquals(400, num(level, "tick"));
		set(level, "scrollX", 150);
		call(s, "updateCamera");
		assertEquals(150, num(level, "prevTick"));
		set(level, "scrollX", 201);
		call(s, "updateCamera");
		assertEquals(200, num(level, "prevTick"));
		assertEquals(2, num(level, "lastIndex"));
		// Reaching the edge spawns wave 2, whose prop at section x 0 stands at 200 + 64 = 264.
		assertEquals(264, num(actor(s, 0), "x"));
		unlinkAll(s);
		set(level, "loopCount", num(level, "dataSize"));
		int lives = num(s, "lives");
		call(s, "spawnEnemies");
		assertEquals(lives + 1, num(s, "lives"));
		assertEquals(3, num(s, "stageIndex"));
	}

	@Test
	void cameraEasesSnapsAndStaysInTheSection() throws Exception {
		Object s = stage(2), level = get(s, "level"), player = get(s, "player");
		set(player, "x", 100);
		// The camera eases toward the player, 5 on the first call and 68 after fourteen.
		call(s, "followCamera");
		assertEquals(5, num(level, "scrollX"));
		for (int i = 0; i < 13; i++) {
			call(s, "followCamera");
		}
		assertEquals(68, num(level, "scrollX"));
		set(player, "x", 50);
		set(player, "facing", 1);
		for (int i = 0; i < 20; i++) {
			call(s, "followCamera");
		}
		assertEquals(0, num(level, "scrollX"));
		set(player, "x", 200);
		set(player, "facing", 0);
		for (int i = 0; i < 40; i++) {
			call(s, "followCamera");
		}
		// At x 200 facing right, the camera clamps at 72, the 200-wide section less the 128-wide
		// screen.
		assertEquals(72, num(level, "scrollX"));
	}

	@Test
	void itemsDropByHealthNibbleAndPickUpsCapHealth() throws Exception {
		Object s = stage(2), player = get(s, "player");
		byte[] kinds = (byte[]) get(s, "itemKind");
		int[] xs = (int[]) get(s, "itemX"), ys = (int[]) get(s, "itemY");
		// Drop arguments are packed like an attack result. Health nibble 2 on a kind 3 drops item
		// 2 at actor 0's x, and nibble 0 drops nothing.
		call(s, "dropItem", 2 + (3 << 16));
		assertEquals(2, kinds[0]);
		assertEquals(num(actor(s, 0), "x"), xs[0]);
		call(s, "dropItem", 0 + (3 << 16));
		call(s, "dropItem", 3 + (1 << 16) + (1 << 24));
		assertEquals(0, kinds[1]);
		// The loop retries until item slot 1 fills, at most 300 times.
		for (int i = 0; i < 300 && kinds[1] == 0; i++) {
			call(s, "dropItem", 8 + (1 << 16) + (1 << 24));
		}
		assertEquals(8, kinds[1]);
		assertEquals(1, xs[1]);
		assertEquals(-100, ys[1]);
		set(player, "health", 350);
		kinds[2] = 7;
		int score = num(s, "score");
		// A health pickup caps health at 400 and adds 1500 to the score. Weapon 3 then sets
		// unlockedFlags to 5.
		call(s, "applyPickup", 2);
		assertEquals(400, num(player, "health"));
		assertEquals(score + 1500, num(s, "score"));
		kinds[2] = 3;
		call(s, "applyPickup", 2);
		assertEquals(3, num(s, "weapon"));
		assertEquals(5, num(s, "unlockedFlags"));
	}

	@Test
	void sceneBlocksStepAndEmptyBlocksHoldTheLastPicture() throws Exception {
		// Scene 1 has 18 blocks with figures, so the 19th advance reaches the first empty block.
		Object scene = host.type("unnamed.Scroller").getConstructor(int.class).newInstance(1);
		for (int i = 0; i < 18; i++) {
			call(scene, "advance");
		}
		int offset = num(scene, "dataOffset"), read = num(scene, "readPos");
		call(scene, "advance");
		assertEquals(0, ((byte[]) get(scene, "frameHeader"))[0]);
		// An empty block leaves dataOffset alone, so the last picture is drawn again. readPos
		// moves 3 + 2*6 = 15 bytes.
		assertEquals(offset, num(scene, "dataOffset"));
		assertEquals(2, num(scene, "lastOp"));
		assertEquals(read + 3 + 2 * 6, num(scene, "readPos"));
		while (!(Boolean) call(scene, "isDone")) {
			call(scene, "advance");
		}
		assertEquals(num(scene, "frameCount"), num(scene, "frameNumber"));
	}

	@Test
	void aCaptionOpensShowsItsTextAndClosesWhileTheScenePauses() throws Exception {
		Object s = stage(1), scene = get(s, "storyPlayer");
		int frames = 0;
		while (num(s, "cutsceneDir") < 0) {
			frame(s);
			frames++;
		}
		// The scene runs 13 frames before its first caption opens.
		assertEquals(13, frames);
		int block = num(scene, "frameNumber"), open = 0, text = 0;
		while (num(s, "cutsceneDir") >= 0) {
			open++;
			// A frame shows text when the timer is 0 and the delay is between 1 and 12. Of the 23
			// open frames, 12 show text.
			if (num(s, "cutsceneTimer") == 0 && num(s, "cutsceneDelay") >= 1 && num(s, "cutsceneDelay") <= 12) {
				text++;
			}
			frame(s);
		}
		assertEquals(23, open);
		assertEquals(12, text);
		// The scene's block does not change while the caption is open.
		assertEquals(block, num(scene, "frameNumber"));
	}

	@Test
	void storyTextPagesEveryNineColumnsAndEndsWithContinue() throws Exception {
		Object s = stage(0), text = get(s, "storyText");
		int row = 0, frames = 0;
		while (num(s, "storyCharIndex") < 9) {
			row = Math.max(row, num(s, "storyRow"));
			frame(s);
			frames++;
		}
		// Rows reach 8 and then return to 0 when the index passes 9. At least 144 frames pass, two
		// for each character.
		assertEquals(8, row);
		assertEquals(0, num(s, "storyRow"));
		assertTrue(frames >= 9 * 8 * 2);
		// 53 is '5'. Pressed before the text is done, it starts no fade, and after storyDone it
		// sets fadeState to 1.
		call(s, "keyPressed", 53);
		assertEquals(0, num(s, "fadeState"));
		while (!(Boolean) get(s, "storyDone")) {
			frame(s);
		}
		assertEquals(11, num(text, "count"));
		call(s, "keyPressed", 53);
		assertEquals(1, num(s, "fadeState"));
	}
}
