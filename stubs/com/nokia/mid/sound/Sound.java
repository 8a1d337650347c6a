/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: the phone's sound device.
 * It plays no audio; it keeps its data and gain and tells its listener when it starts (0) and
 * stops (1).
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private final byte[] data;
	private final int type;
	private SoundListener listener;
	private int gain;
	private int loops;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		this.loops = loops;
		changeState(SOUND_PLAYING);
	}

	public void stop() {
		changeState(SOUND_STOPPED);
	}

	private void changeState(int newState) {
		state = newState;
		if (listener != null) {
			listener.soundStateChanged(this, newState);
		}
	}
}
