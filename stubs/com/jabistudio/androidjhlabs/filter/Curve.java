// Stand-in for com.jabistudio.androidjhlabs.filter.Curve (Android port of the JH Labs image filters,
// served by no Maven repository): a tone curve through sorted knots in 0..1, starting as the
// identity (0,0)-(1,1), turned into a 256-entry lookup table by a cubic spline through the knots.
package com.jabistudio.androidjhlabs.filter;

public class Curve {
	private float[] x;
	private float[] y;

	public Curve() {
		x = new float[] { 0, 1 };
		y = new float[] { 0, 1 };
	}

	/**
	 * Inserts a knot keeping x sorted and returns its index.
	 */
	public int addKnot(float kx, float ky) {
		int pos = -1;
		int n = x.length;
		float[] nx = new float[n + 1];
		float[] ny = new float[n + 1];
		int j = 0;
		for (int i = 0; i < n; i++) {
			if (pos == -1 && x[i] > kx) {
				nx[j] = kx;
				ny[j] = ky;
				pos = j;
				j++;
			}
			nx[j] = x[i];
			ny[j] = y[i];
			j++;
		}
		if (pos == -1) {
			nx[j] = kx;
			ny[j] = ky;
			pos = j;
		}
		x = nx;
		y = ny;
		return pos;
	}

	/**
	 * The curve sampled at 256 points of 0..1, scaled to 0..255 and clamped.
	 */
	public int[] makeTable() {
		int n = x.length;
		float[] m = new float[n];
		for (int i = 0; i < n; i++) {
			int a = i > 0 ? i - 1 : i;
			int b = i < n - 1 ? i + 1 : i;
			float dx = x[b] - x[a];
			m[i] = dx > 0 ? (y[b] - y[a]) / dx : 0;
		}
		int[] table = new int[256];
		int seg = 0;
		for (int i = 0; i < 256; i++) {
			float t = i / 255f;
			float v;
			if (t <= x[0]) {
				v = y[0];
			} else if (t >= x[n - 1]) {
				v = y[n - 1];
			} else {
				while (seg < n - 2 && t > x[seg + 1]) {
					seg++;
				}
				float h = x[seg + 1] - x[seg];
				if (h <= 0) {
					v = y[seg + 1];
				} else {
					// cubic Hermite segment with Catmull-Rom tangents
					float s = (t - x[seg]) / h;
					float s2 = s * s;
					float s3 = s2 * s;
					v = (2 * s3 - 3 * s2 + 1) * y[seg] + (s3 - 2 * s2 + s) * h * m[seg]
							+ (-2 * s3 + 3 * s2) * y[seg + 1] + (s3 - s2) * h * m[seg + 1];
				}
			}
			int c = Math.round(v * 255);
			table[i] = c < 0 ? 0 : (c > 255 ? 255 : c);
		}
		return table;
	}
}
