/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: told of a Sound's state
 * changes.
 */
package com.nokia.mid.sound;

public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}
