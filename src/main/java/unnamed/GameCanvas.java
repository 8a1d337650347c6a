/*
 * Full-screen canvas that passes key events into its GameLoop and drives each frame through paint.
 * It keeps a short buffer of recently pressed keypad digits, which clears after a few frames with
 * no new digit. Static helpers control vibration and the backlight in blinking or refresh modes,
 * and updateLights advances the light mode once per paint.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {

	public GameLoop loop;
	/**
	 * Holds recent digits, one per 4-bit slot, with the newest digit in the lowest slot.
	 */
	public static int keyBuffer = 0;
	public static int keyMask = 16777215;
	private static byte keyTimer = 0;
	private static byte keyTimeout = 6;
	public static boolean numpadLayout = false;
	private static long lightStart;
	private static long lightEnd;
	private static boolean lightOn;
	private static byte lightMode;
	public static boolean vibrateEnabled = true;

	public GameCanvas() {
		this.loop = new GameLoop(this);
	}

	/**
	 * Lights update before rendering and the key timer after it. After a digit is pushed, the
	 * buffer clears on the seventh paint that brings no new digit.
	 */
	public void paint(final Graphics g) {
		updateLights();
		this.loop.render(g);
		tickKeyTimer();
	}

	/**
	 * pendingPress is consumed on the next frame, currentKey stays until release, and holdFrames
	 * restarts the hold count.
	 */
	public void keyPressed(final int key) {
		this.loop.pendingPress = key;
		this.loop.currentKey = key;
		this.loop.holdFrames = 0;
		pressKey(key);
	}

	public void keyReleased(final int key) {
		this.loop.pendingRelease = key;
		this.loop.currentKey = 268435455;
	}

	/**
	 * Maps keys 1 to 9 to digits 1 to 9 and any other key to -1, which pushDigit treats as a
	 * clear. With numpadLayout set, 1 becomes 3, 3 becomes 1 and 5 stays 5.
	 */
	public static int digitFromKey(final int key) {
		if (key > KEY_NUM9 || key < KEY_NUM1) {
			return -1;
		}
		int digit = key - 49 + 1;
		// mirrors the keypad columns (1<->3, 4<->6, 7<->9)
		if (GameCanvas.numpadLayout) {
			digit = digit - ((digit + 2) % 3 << 1) + 2;
		}
		return digit;
	}

	public static void pushDigit(final int digit) {
		if (digit < 0) {
			GameCanvas.keyBuffer = 0;
			return;
		}
		// Masking drops the oldest digits before the shift. Digits run from 1 to 9, so a zero low
		// slot means the buffer is empty and the first digit goes in without a shift: pushing 3
		// and then 7 gives 0x37.
		GameCanvas.keyBuffer &= GameCanvas.keyMask;
		if ((GameCanvas.keyBuffer & 0xF) != 0x0) {
			GameCanvas.keyBuffer <<= 4;
		}
		GameCanvas.keyBuffer += digit;
		GameCanvas.keyTimer = 0;
	}

	public static void pressKey(final int key) {
		pushDigit(digitFromKey(key));
	}

	private static void tickKeyTimer() {
		++GameCanvas.keyTimer;
		if (GameCanvas.keyTimer > GameCanvas.keyTimeout) {
			GameCanvas.keyBuffer = 0;
		}
	}

	public static void lightFor(final long ms) {
		GameCanvas.lightStart = System.currentTimeMillis();
		GameCanvas.lightEnd = GameCanvas.lightStart + ms;
		GameCanvas.lightOn = true;
		DeviceControl.setLights(0, 100);
	}

	public static void dimLightFor(final long ms) {
		GameCanvas.lightStart = System.currentTimeMillis();
		GameCanvas.lightEnd = GameCanvas.lightStart + ms;
		GameCanvas.lightOn = false;
		DeviceControl.setLights(0, 0);
	}

	public static void updateLights() {
		// Mode 1 alternates lit and dark periods of equal length. Mode 2 relights for another
		// second whenever the last period has ended. Any other mode does nothing.
		switch (GameCanvas.lightMode) {
		case 1: {
			if (GameCanvas.lightEnd <= System.currentTimeMillis()) {
				if (GameCanvas.lightOn) {
					dimLightFor(GameCanvas.lightEnd - GameCanvas.lightStart);
				} else {
					lightFor(GameCanvas.lightEnd - GameCanvas.lightStart);
				}
				break;
			}
			break;
		}
		case 2: {
			if (GameCanvas.lightEnd <= System.currentTimeMillis()) {
				lightFor(1000L);
				break;
			}
			break;
		}
		}
	}

	public static void blinkLights(final long ms) {
		GameCanvas.lightMode = 1;
		lightFor(ms);
	}

	public static void pulseLights() {
		GameCanvas.lightMode = 2;
		lightFor(1000L);
	}

	/**
	 * A call that throws turns vibration off for the rest of the run.
	 */
	public static void vibrate(final int duration, final int intensity) {
		if (GameCanvas.vibrateEnabled) {
			try {
				DeviceControl.startVibra(duration, intensity);
			} catch (Exception ex) {
				GameCanvas.vibrateEnabled = false;
			}
		}
	}
}
