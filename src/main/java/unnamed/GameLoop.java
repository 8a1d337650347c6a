/*
 * Runs the frame loop on its own thread, requesting a synchronous repaint about every 70 ms.
 * During each paint it passes buffered key events to the current Game stage, then updates and
 * draws that stage. The canvas's key callbacks write the key fields, and this loop consumes them
 * once per frame. Stopping the loop, or any exception inside it, ends the application.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import valdador.Gamelet;

public class GameLoop implements Runnable {

	private Canvas canvas;
	private long frameDelayMs;
	public static int screenWidth;
	public static int screenHeight;
	// 268435455 marks "no key"
	public int pendingPress;
	public int currentKey;
	public int pendingRelease;
	public int holdFrames;
	private Game stage;
	private boolean stopped;

	public GameLoop(final Canvas canvas) {
		this.frameDelayMs = 70L;
		this.canvas = canvas;
		screenWidth = this.canvas.getWidth();
		GameLoop.screenHeight = this.canvas.getHeight();
		this.stage = null;
		this.pendingPress = 268435455;
		this.currentKey = 268435455;
		this.pendingRelease = 268435455;
		this.holdFrames = 0;
		this.stopped = false;
	}

	public void stop() {
		this.stopped = true;
	}

	public void run() {
		try {
			while (!this.stopped) {
				final long deadline = System.currentTimeMillis()
						+ this.frameDelayMs;
				// serviceRepaints blocks until paint has run, and the deadline was set before the
				// repaint. A frame that takes longer than frameDelayMs therefore starts the next
				// one at once.
				this.canvas.repaint();
				this.canvas.serviceRepaints();
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		Gamelet.exitApp();
	}

	private void updateStage() {
		// While transitionTimer is zero or more, the stage gets only initState calls and no input.
		// Otherwise input goes in the order press, release, hold, followed by update.
		if (this.stage.transitionTimer < 0) {
			this.sendCurrentKey();
			this.sendReleasedKey();
			this.tickHold();
			this.stage.update();
		} else {
			this.stage.initState();
		}
		System.gc();
	}

	/**
	 * The previous stage is released before the new one is attached.
	 */
	public void setStage(final Game next) {
		if (this.stage != null) {
			this.stage.releaseStage();
			this.stage = null;
			System.gc();
		}
		this.stage = next;
		this.stage.setLoop(this);
	}

	public void render(final Graphics graphics) {
		if (this.stage == null) {
			return;
		}
		this.updateStage();
		// An opaque stage is not painted this frame. Painting also waits until any transition has
		// finished.
		if (this.stage.isOpaque()) {
			return;
		}
		if (this.stage.transitionTimer < 0) {
			this.stage.paint(graphics);
		}
	}

	/**
	 * Each press reaches the stage once: pendingPress is reset first, and frames without a press
	 * send "no key".
	 */
	private void sendCurrentKey() {
		final int key = this.pendingPress;
		this.pendingPress = 268435455;
		this.stage.keyPressed(key);
	}

	/**
	 * onKeyHeld is first called on the frame after a press, with 1, and then once per frame
	 * while the key stays down.
	 */
	private void tickHold() {
		if (this.holdFrames > 0) {
			this.stage.onKeyHeld(this.currentKey, this.holdFrames);
		}
		if (this.currentKey != 268435455) {
			++this.holdFrames;
		} else {
			this.holdFrames = 0;
		}
	}

	private void sendReleasedKey() {
		if (this.pendingRelease != 268435455) {
			final int key = this.pendingRelease;
			this.pendingRelease = 268435455;
			this.stage.onKeyReleased(key);
		}
	}
}
