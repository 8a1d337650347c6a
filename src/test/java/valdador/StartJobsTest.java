/*
 * Plays the game from its start up to the main menu through Host, then goes from the menu into
 * help, the credits and exit. Tests poll state numbers with timeouts: 60 for the splash, 0 for the
 * title, 1 for the menu, 99 for help and 3 for the credits. Fields are read by reflection on the
 * instances the host loaded, including the host's device stub for the lights.
 */
package valdador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The jobs from the start to the main menu, played with keys through the host. */
public class StartJobsTest {

	@Test
	void startShowsSplashThenTitleWithMusicAndBlinkingLights() {
		Host host = Host.start();
		// The splash is state 60 and the title is state 0. The title's sound reaches state 2 only
		// after a short delay.
		Host.waitFor(() -> host.state() == 60, 5000);
		host.waitState(0, 15000);
		// The state is set before the title's art is loaded and its music started.
		Object titleSound = Host.get(host.stage(), "titleSound");
		Host.waitFor(() -> (Integer) Host.get(titleSound, "state") == 2, 2000);
		Class<?> lights = host.type("com.nokia.mid.ui.DeviceControl");
		// The title blinks the lights, so the level passes through both 0 and 100.
		Host.waitFor(() -> (Integer) Host.get(lights, "lightLevel") == 0, 2000);
		Host.waitFor(() -> (Integer) Host.get(lights, "lightLevel") == 100, 2000);
	}

	@Test
	void keyOpensMenuAndMovingPlaysMenuSound() {
		Host host = Host.atTitle();
		host.key('5');
		host.waitState(1, 2000);
		Object menuSound = Host.get(host.stage(), "menuSound");
		host.key(Host.RIGHT);
		// The right key moves to entry 1 and plays the menu sound. Two presses of '4' stop at
		// entry 0.
		assertEquals((byte) 1, Host.get(host.stage(), "menuIndex"));
		assertEquals(2, Host.get(menuSound, "state"));
		host.keys('4', '4');
		assertEquals((byte) 0, Host.get(host.stage(), "menuIndex"));
	}

	@Test
	void helpTurnsPagesAndStopsAtTheLast() {
		Host host = Host.atTitle();
		host.keys('5', '6', '5');
		// Entry 1 opens help, state 99. One press beyond the last page leaves pageIndex at pages -
		// 1.
		host.waitState(99, 2000);
		int pages = (Integer) Host.get(host.stage(), "pageCount");
		assertTrue(pages > 1);
		for (int i = 0; i < pages + 1; i++) {
			host.key('6');
		}
		assertEquals(pages - 1, Host.get(host.stage(), "pageIndex"));
		host.key('4');
		assertEquals(pages - 2, Host.get(host.stage(), "pageIndex"));
		Object help = Host.get(host.stage(), "helpText");
		assertTrue(Host.call(help, "getString", 0).toString().length() > 0);
		// An out-of-range index, below 0 or at count, gives an empty string.
		assertEquals("", Host.call(help, "getString", -1));
		assertEquals("", Host.call(help, "getString", Host.get(help, "count")));
		host.key(Host.RIGHT_SOFT);
		assertEquals(1, host.state());
	}

	@Test
	void aboutShowsCreditsAndGoesBack() {
		Host host = Host.atTitle();
		host.keys('5', '6', '6', Host.LEFT_SOFT);
		host.waitState(3, 2000);
		// '5' does not leave the credits, and only the right soft key returns to the menu.
		host.key('5');
		assertEquals(3, host.state());
		host.key(Host.RIGHT_SOFT);
		assertEquals(1, host.state());
	}

	@Test
	void exitFromTheMenuStopsTheLoopAndDestroysTheMidlet() {
		Host host = Host.atTitle();
		host.keys('5', '6', '6', '6', '5');
		Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host.midlet, 5000);
		assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
		// Exit replaces the current MIDlet and sets the loop's stopped flag.
		assertEquals(true, Host.get(host.loop(), "stopped"));
	}
}
