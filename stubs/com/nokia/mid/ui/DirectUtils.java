// Stand-in for the Nokia UI API (com.nokia.mid.ui): draws polygons with plain MIDP Graphics, in the colour's RGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils implements DirectGraphics {
	private Graphics g;

	public static DirectGraphics getDirectGraphics(Graphics g) {
		DirectUtils d = new DirectUtils();
		d.g = g;
		return d;
	}

	// a fan of triangles from the first point: right for convex polygons
	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argbColor) {
		g.setColor(argbColor & 0xffffff);
		for (int i = 1; i < n - 1; i++) {
			g.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i], ys[yOffset + i], xs[xOffset + i + 1], ys[yOffset + i + 1]);
		}
	}

	public void drawPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argbColor) {
		g.setColor(argbColor & 0xffffff);
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			g.drawLine(xs[xOffset + i], ys[yOffset + i], xs[xOffset + j], ys[yOffset + j]);
		}
	}
}
