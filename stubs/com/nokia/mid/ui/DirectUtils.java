/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: hands out a DirectGraphics
 * that draws onto the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
