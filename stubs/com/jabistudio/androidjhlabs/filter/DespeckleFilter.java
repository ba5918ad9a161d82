// Stand-in for com.jabistudio.androidjhlabs.filter.DespeckleFilter (Android port of the JH Labs
// image filters, served by no Maven repository): "pepper and salt" noise reduction. Each colour
// channel of a pixel moves one step towards each of its opposite neighbour pairs (W/E, N/S, NW/SE,
// NE/SW) that lie inside the image; alpha is kept. Returns a new array.
package com.jabistudio.androidjhlabs.filter;

public class DespeckleFilter {

	private static final int[][] PAIRS = {
		{ -1, 0, 1, 0 },
		{ 0, -1, 0, 1 },
		{ -1, -1, 1, 1 },
		{ 1, -1, -1, 1 } };

	public int[] filter(int[] src, int w, int h) {
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = src[y * w + x];
				int r = (p >> 16) & 0xff;
				int g = (p >> 8) & 0xff;
				int b = p & 0xff;
				for (int[] pair : PAIRS) {
					int x1 = x + pair[0], y1 = y + pair[1];
					int x2 = x + pair[2], y2 = y + pair[3];
					if (x1 < 0 || x1 >= w || y1 < 0 || y1 >= h || x2 < 0 || x2 >= w || y2 < 0 || y2 >= h) {
						continue;
					}
					int v1 = src[y1 * w + x1];
					int v2 = src[y2 * w + x2];
					r = pepperAndSalt(r, (v1 >> 16) & 0xff, (v2 >> 16) & 0xff);
					g = pepperAndSalt(g, (v1 >> 8) & 0xff, (v2 >> 8) & 0xff);
					b = pepperAndSalt(b, v1 & 0xff, v2 & 0xff);
				}
				dst[y * w + x] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
			}
		}
		return dst;
	}

	private static int pepperAndSalt(int c, int v1, int v2) {
		if (c < v1) {
			c++;
		}
		if (c < v2) {
			c++;
		}
		if (c > v1) {
			c--;
		}
		if (c > v2) {
			c--;
		}
		return c;
	}
}
