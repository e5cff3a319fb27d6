// Stand-in for the Nokia UI API, which no registry serves: draws 4444 ARGB pixels through MIDP 2 drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// This stub ignores manipulation and format and always decodes 4444 ARGB, unlike
			// Nokia's API, which honours both.
			public void drawPixels(short[] p, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				int[] rgb = new int[width * height];
				for (int j = 0; j < height; j++)
					for (int i = 0; i < width; i++) {
						int s = p[offset + j * scanlength + i];
						rgb[j * width + i] = (s & 0xF000) * 0x11000 | (s & 0xF00) * 0x1100 | (s & 0xF0) * 0x110 | (s & 0xF) * 0x11;
					}
				g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
			}
		};
	}
}
