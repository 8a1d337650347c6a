/*
 * Drives the fight state through Host, starting from a fresh game and pressing keys until the
 * first fight, then reading the game's fields by reflection. Each test polls conditions with
 * timeouts, because the game runs on its own threads. Host.fight steers the player toward the
 * nearest linked figure and attacks it until the given condition holds. Actor slots come from the
 * stage's actors array, and lined() mirrors the reach check that fight uses before pressing '5'.
 */
package valdador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valdador.Host.get;
import static valdador.Host.num;

import org.junit.jupiter.api.Test;

/** The fight jobs, played with keys from the game's start through the host. */
public class FightJobsTest {

	@Test
	void walkingTurnsClampsAtTheSectionEdgesAndTheCameraFollows() {
		Host host = Host.atFight();
		Object player = get(host.stage(), "player"), level = get(host.stage(), "level");
		// Holding '2' lowers depth by 5 per step until it clamps at 0, and holding '8' raises it
		// to maxDepth.
		host.press('2', 1000);
		assertEquals(0, num(player, "y"));
		host.press('8', 1500);
		assertEquals(num(host.type("unnamed.Game"), "maxDepth"), num(player, "y"));
		// '4' turns the player and walks to the section's left edge, prevTick. '6' walks to the
		// right edge, tick.
		host.press('4', 1500);
		assertEquals(1, num(player, "facing"));
		assertEquals(num(level, "prevTick"), num(player, "x"));
		host.press('6', 5000);
		assertEquals(0, num(player, "facing"));
		assertEquals(num(level, "tick"), num(player, "x"));
		// The camera stops with the screen's 128 columns ending at the section's right edge.
		Host.waitFor(() -> num(level, "scrollX") == num(level, "tick") - 128, 2000);
	}

	@Test
	void attacksHitAnEnemyShowItsBarAndScore() {
		Host host = Host.atFight();
		Object stage = host.stage();
		host.fight(() -> num(stage, "activeActorIndex") >= 0
				&& num(actor(host, num(stage, "activeActorIndex")), "kind") == 1, 30000);
		assertTrue(num(actor(host, num(stage, "activeActorIndex")), "health") < 100);
		assertTrue(num(stage, "score") > 0);
	}

	@Test
	void enemiesTurnToThePlayerAndHitBack() {
		Host host = Host.atFight();
		Object enemy = actor(host, 1);
		// The enemy is moved to the player's right and turned away, so turning back to face left
		// shows that it tracks the player.
		Host.set(enemy, "x", 150);
		Host.set(enemy, "facing", 0);
		Host.waitFor(() -> num(enemy, "facing") == 1, 2000);
		Object player = get(host.stage(), "player");
		long end = System.currentTimeMillis() + 90000;
		// The loop lines up with this enemy only, then pauses two seconds so the enemy can strike,
		// for up to 90 seconds.
		while (num(player, "health") == 400 && System.currentTimeMillis() < end) {
			host.fight(() -> lined(host, enemy) || num(player, "health") < 400, 30000, enemy);
			Host.sleep(2000);
		}
		assertTrue(num(player, "health") < 400);
	}

	@Test
	void specialAttackCostsHealthAndVibrates() {
		Host host = Host.atFight();
		Class<?> motor = host.type("com.nokia.mid.ui.DeviceControl");
		Object player = get(host.stage(), "player"), prop = actor(host, 0);
		// Slot 0 holds the first spawn, a prop, which the special attack is aimed at.
		host.fight(() -> lined(host, prop), 20000, prop);
		int health = num(player, "health");
		// '7' starts action 11. Its hit step costs the player at least 30 health, breaks the prop
		// and sets vibration to 10.
		host.press('7', 60);
		Host.waitFor(() -> num(player, "action") == 11, 1000);
		Host.waitFor(() -> num(player, "action") != 11, 2000);
		assertTrue(num(player, "health") <= health - 30);
		assertTrue(num(prop, "health") <= 0);
		assertEquals(10, num(motor, "vibraFrequency"));
	}

	@Test
	void aBrokenPropDropsAWeaponThatIsPickedUpAndCycled() {
		Host host = Host.atFight();
		Object stage = host.stage(), player = get(stage, "player"), prop = actor(host, 0);
		// A broken prop is unlinked. Its health picked item kind 2, a weapon, placed in item slot
		// 0.
		host.fight(() -> !(Boolean) get(prop, "linked"), 30000, prop);
		byte[] kinds = (byte[]) get(stage, "itemKind");
		assertEquals(2, kinds[0]);
		int itemX = ((int[]) get(stage, "itemX"))[0];
		// The player walks at most 40 steps to get within 5 pixels of the item before '5' picks it
		// up.
		for (int i = 0; i < 40 && Math.abs(num(player, "x") - itemX) > 5; i++) {
			host.press(num(player, "x") < itemX ? '6' : '4', 60);
		}
		host.key('5');
		assertEquals(0, kinds[0]);
		assertEquals(2, num(stage, "weapon"));
		// '0' cycles between the weapons held, 2 then 1 then 2.
		host.key('0');
		assertEquals(1, num(stage, "weapon"));
		host.key('0');
		assertEquals(2, num(stage, "weapon"));
	}

	@Test
	void aLostLifeRespawnsFromAboveAndTheLastShowsGameOver() {
		Host host = Host.atFight();
		Object stage = host.stage(), player = get(stage, "player");
		Host.set(stage, "weapon", 3);
		Host.set(player, "health", 0);
		// Zero health leads to action 13, the respawn, which costs a life, resets the weapon to 1
		// and drops the player from a positive yOffset.
		Host.waitFor(() -> num(player, "action") == 13, 5000);
		assertEquals(1, num(stage, "lives"));
		assertEquals(1, num(stage, "weapon"));
		assertTrue(num(player, "yOffset") > 0);
		Host.waitFor(() -> num(player, "action") == 1 && num(player, "yOffset") == 0, 2000);
		Host.set(stage, "lives", 0);
		Host.set(player, "health", 0);
		// With no lives left, a death opens dialog 1. '5' leaves the state at 10, and the left
		// soft key returns to the main menu, state 1.
		Host.waitFor(() -> num(stage, "dialogState") == 1, 5000);
		host.key('5');
		assertEquals(10, host.state());
		host.key(Host.LEFT_SOFT);
		assertEquals(1, host.state());
	}

	@Test
	void gameMenuContinuesTogglesSoundAndVibrationAndQuits() {
		Host host = Host.atFight();
		Object stage = host.stage();
		Class<?> canvas = host.type("unnamed.GameCanvas"), sound = host.type("unnamed.SoundPlayer");
		host.key(Host.LEFT_SOFT);
		// frameTick must not change while the menu is open, which shows that the fight is paused.
		int tick = num(stage, "frameTick");
		host.keys('6', '5');
		assertEquals(0, num(sound, "volume"));
		host.key('5');
		assertEquals(num(sound, "maxVolume"), num(sound, "volume"));
		host.keys('6', '5');
		assertEquals(false, get(canvas, "vibrateEnabled"));
		host.key('5');
		assertEquals(true, get(canvas, "vibrateEnabled"));
		assertEquals(tick, num(stage, "frameTick"));
		host.keys('6', '5');
		// Selecting the quit entry asks first (dialog 2), and the right soft key cancels it to -1.
		assertEquals(2, num(stage, "dialogState"));
		host.key(Host.RIGHT_SOFT);
		assertEquals(-1, num(stage, "dialogState"));
		host.keys('4', '4', '4', '5');
		assertEquals(false, get(stage, "menuOpen"));
		host.keys(Host.LEFT_SOFT, '4', '6', '6', '6', '5', Host.LEFT_SOFT);
		assertEquals(1, host.state());
	}

	@Test
	void aClearedWaveOpensTheNextSectionAndTheLastGivesALife() {
		Host host = Host.atFight();
		Object stage = host.stage(), level = get(stage, "level");
		// nextIndex becomes positive once the first section's waves are cleared. The last fight
		// raises stageIndex to 3 and lives to 3.
		host.fight(() -> num(level, "nextIndex") > 0, 60000);
		assertEquals(0, num(level, "frame"));
		host.fight(() -> num(level, "frame") == 1, 20000);
		assertEquals(2, num(level, "lastIndex"));
		host.fight(() -> num(stage, "stageIndex") == 3, 120000);
		assertEquals(3, num(stage, "lives"));
	}

	static Object actor(Host host, int slot) {
		return ((Object[]) get(host.stage(), "actors"))[slot];
	}

	/** Whether the player stands at the target's depth, facing it within reach. */
	static boolean lined(Host host, Object target) {
		Object player = get(host.stage(), "player");
		int dx = num(target, "x") - num(player, "x");
		// The figure counts as in reach within 22 pixels but not at the same x, and only when
		// facing 0 points right toward it.
		return num(target, "y") == num(player, "y") && Math.abs(dx) <= 22 && dx != 0
				&& (dx > 0) == (num(player, "facing") == 0);
	}
}
