// Stand-in for the Nokia UI API (com.nokia.mid.ui): only the polygon calls the game makes.
package com.nokia.mid.ui;

/**
 * Nokia's interface also declares triangle, image and pixel calls.
 */
public interface DirectGraphics {
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
