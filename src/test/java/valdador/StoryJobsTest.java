/*
 * Runs the story parts through Host from a new game: typed story text (state 11), the scripted
 * scene (state 12) and a full playthrough. The first test checks that '5' does nothing while the
 * text is typing and moves on once it is done. The scene test samples the player's x and caption
 * headers every 20 ms until the state changes. The last test follows stageOrder and records which
 * state each stageIndex showed.
 */
package valdador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valdador.Host.get;
import static valdador.Host.num;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Story text, scenes and a whole game, played with keys from the game's start. */
public class StoryJobsTest {

	@Test
	void storyTextTypesItselfThenContinueGoesOn() {
		Host host = Host.atNewGame();
		Object stage = host.stage();
		Host.waitFor(() -> num(stage, "storyRow") > 0, 3000);
		host.key('5');
		// '5' during typing leaves the state at 11.
		assertEquals(11, host.state());
		Host.waitFor(() -> (Boolean) get(stage, "storyDone"), 30000);
		// pressed again during the wipe, continue goes on to the next stage only
		host.keys('5', '5');
		host.waitShown(12);
		assertEquals(1, num(stage, "stageIndex"));
	}

	@Test
	void sceneActsShowsCaptionsAndEndsByItself() {
		Host host = Host.atNewGame();
		host.key(Host.RIGHT_SOFT);
		host.waitShown(12);
		Object stage = host.stage(), player = get(stage, "player");
		Set<Integer> playerXs = new HashSet<>();
		Set<Integer> captions = new HashSet<>();
		while (host.state() == 12) {
			playerXs.add(num(player, "x"));
			Object scene = get(stage, "storyPlayer");
			if (scene != null && num(stage, "cutsceneDir") >= 0) {
				// Caption bytes 0, 3 and 6 are the scene's three caption blocks. 3 is string 1
				// with its second line.
				captions.add((int) ((byte[]) get(scene, "frameHeader"))[1]);
			}
			Host.sleep(20);
		}
		assertTrue(playerXs.size() > 5);
		assertEquals(Set.of(0, 3, 6), captions);
		host.waitShown(10);
	}

	@Test
	void rightSoftKeySkipsStoryTextAndScene() {
		Host host = Host.atFight();
		// Skipping the text and the scene lands on stageIndex 2, the first fight.
		assertEquals(2, num(host.stage(), "stageIndex"));
	}

	@Test
	void aWholeGameRunsEveryStageInOrderAndReturnsToTheMenu() {
		Host host = Host.atTitle();
		host.keys('5', '5');
		Object stage = host.stage();
		byte[] order = (byte[]) get(stage, "stageOrder");
		// seen is indexed by stageIndex, so a stage that is skipped or repeated leaves a mismatch
		// against expected.
		int[] seen = new int[order.length], expected = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			expected[i] = order[i] & 15;
			host.waitShown(expected[i]);
			int index = num(stage, "stageIndex");
			seen[index] = host.state();
			if (host.state() == 11) {
				Host.waitFor(() -> (Boolean) get(stage, "storyDone"), 30000);
				host.key('5');
			} else if (host.state() == 10) {
				// Fights continue until stageIndex passes this stage, for up to three minutes.
				host.fight(() -> num(stage, "stageIndex") > index, 180000);
			}
			Host.waitFor(() -> num(stage, "stageIndex") > index, 20000);
		}
		host.waitState(1, 5000);
		assertArrayEquals(expected, seen);
	}
}
