/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: the backlight and the
 * vibration motor are the phone's devices, so this only keeps what was last asked of them.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static int lightNumber;
	public static int lightLevel;
	public static int vibraFrequency;
	public static long vibraDuration;

	public static void setLights(int num, int level) {
		lightNumber = num;
		lightLevel = level;
	}

	public static void startVibra(int freq, long duration) {
		vibraFrequency = freq;
		vibraDuration = duration;
	}
}
