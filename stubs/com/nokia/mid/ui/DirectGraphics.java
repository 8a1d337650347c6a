/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: draws ARGB4444 pixels and
 * filled ARGB polygons onto a MIDP Graphics through drawRGB, so alpha is kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Only the 4444 format is known; with transparency off every pixel is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
			return;
		}
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12 & 15) * 17 : 255;
				int c = a << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
				int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				argb[row * width + target] = c;
			}
		}
		blit(argb, x, y, width, height);
	}

	/**
	 * Fills the polygon by the even-odd rule, sampling each pixel at its centre.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int width = right - left, height = bottom - top;
		if (nPoints < 3 || width <= 0 || height <= 0) {
			return;
		}
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			double sy = top + row + 0.5;
			for (int col = 0; col < width; col++) {
				double sx = left + col + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > sy) != (yj > sy) && sx < (xj - xi) * (sy - yi) / (yj - yi) + xi) {
						inside = !inside;
					}
				}
				if (inside) {
					argb[row * width + col] = argbColor;
				}
			}
		}
		blit(argb, left, top, width, height);
	}

	/**
	 * Draws the part of the ARGB rectangle inside the clip and the screen: the host's drawRGB
	 * writes outside the clip, and fails beyond the screen.
	 */
	private void blit(int[] argb, int x, int y, int width, int height) {
		int left = Math.max(Math.max(x, graphics.getClipX()), 0);
		int top = Math.max(Math.max(y, graphics.getClipY()), 0);
		int right = Math.min(Math.min(x + width, graphics.getClipX() + graphics.getClipWidth()),
				FullCanvas.screenWidth);
		int bottom = Math.min(Math.min(y + height, graphics.getClipY() + graphics.getClipHeight()),
				FullCanvas.screenHeight);
		if (right > left && bottom > top) {
			graphics.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left,
					bottom - top, true);
		}
	}
}
