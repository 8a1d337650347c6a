/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: a Canvas in full-screen
 * mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/** The full screen's size, which bounds what DirectGraphics draws. */
	static int screenWidth;
	static int screenHeight;

	protected FullCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}
}
