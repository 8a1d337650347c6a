/*
 * Wraps one numbered sound resource and tracks it as not loaded, idle or playing. It moves between
 * idle and playing as play, pause, resume and the stop callback run. The static volume is shared
 * by every player and used as the gain. A volume of 0 makes play, pause, resume and restart do
 * nothing.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {

	public static int maxVolume = 127;
	public static byte titleSound = 1;
	public static byte menuSound = 2;
	private Sound sound;
	public static int volume = 128;
	private int soundIndex;
	// 0 = not loaded, 1 = idle, 2 = playing
	private int state;

	public SoundPlayer(final int soundIndex) {
		this.state = 0;
		this.soundIndex = soundIndex;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream(
					"/s" + soundIndex));
			// The resource starts with an int byte length followed by the sound data. Any failure
			// leaves state 0, so play and resume then do nothing.
			final byte[] data = new byte[stream.readInt()];
			stream.readFully(data);
			(this.sound = new Sound(data, 1)).setSoundListener(this);
			this.state = 1;
		} catch (Exception ex) {
			System.out.println("init sound " + soundIndex + "error");
		}
		try {
			stream.close();
		} catch (Exception ex2) {
		}
	}

	private boolean stopSound() {
		if (this.sound == null) {
			return false;
		}
		try {
			this.sound.stop();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Clamps the shared volume into 0 to 255 before setting the gain, then starts playback with a
	 * loop count of 1.
	 */
	private boolean startSound() {
		if (this.sound == null) {
			return false;
		}
		if (SoundPlayer.volume > 255) {
			SoundPlayer.volume = 255;
		}
		if (SoundPlayer.volume < 0) {
			SoundPlayer.volume = 0;
		}
		this.sound.setGain(SoundPlayer.volume);
		try {
			this.sound.play(1);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public void play() {
		if (this.sound == null) {
			return;
		}
		if (SoundPlayer.volume > 255) {
			SoundPlayer.volume = 255;
		}
		if (SoundPlayer.volume <= 0) {
			return;
		}
		// Stopping first means that calling play while the sound is already playing starts it
		// again.
		this.pause();
		if (this.state != 1) {
			return;
		}
		this.sound.setGain(SoundPlayer.volume);
		try {
			this.sound.play(0);
			this.state = 2;
		} catch (Exception ex) {
		}
	}

	public void soundStateChanged(final Sound sound, final int e) {
		if (e == Sound.SOUND_STOPPED) {
			this.markIdle();
		}
	}

	public void resume() {
		if (SoundPlayer.volume == 0) {
			return;
		}
		if (this.state == 1 && this.startSound()) {
			this.state = 2;
		}
	}

	public void restart() {
		if (SoundPlayer.volume == 0) {
			return;
		}
		this.pause();
		this.resume();
	}

	public void pause() {
		if (SoundPlayer.volume == 0) {
			return;
		}
		if (this.state == 2 && this.stopSound()) {
			this.markIdle();
		}
	}

	private void markIdle() {
		this.state = 1;
	}
}
