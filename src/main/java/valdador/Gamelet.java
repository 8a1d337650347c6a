/*
 * Entry point that sets the sound volume, builds the canvas with a Game stage, shows it and starts
 * the loop thread. Pausing the application exits it, and the static exitApp reaches the single
 * stored instance.
 */
package valdador;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Game;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {

	private static Gamelet instance;

	private GameCanvas gameCanvas;

	public Gamelet() {
		instance = this;
	}

	public void startApp() {
		SoundPlayer.volume = SoundPlayer.maxVolume;
		gameCanvas = new GameCanvas();
		gameCanvas.loop.setStage(new Game());
		Display.getDisplay(this).setCurrent(gameCanvas);
		new Thread(gameCanvas.loop).start(); 
	}

	public void pauseApp() {
		exitApp();
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public static void exitApp() {
		instance.destroyApp(false);
	}

}
