// Stand-in for com.jabistudio.androidjhlabs.filter.CurvesFilter (Android port of the JH Labs image
// filters, served by no Maven repository): maps the red, green and blue of each ARGB pixel through
// one tone curve; alpha is kept.
package com.jabistudio.androidjhlabs.filter;

public class CurvesFilter {
	private Curve curve = new Curve();

	public void setCurve(Curve curve) {
		this.curve = curve;
	}

	public int[] filter(int[] src, int w, int h) {
		int[] table = curve.makeTable();
		int n = w * h;
		int[] dst = new int[n];
		for (int i = 0; i < n; i++) {
			int p = src[i];
			dst[i] = (p & 0xff000000) | (table[(p >> 16) & 0xff] << 16)
					| (table[(p >> 8) & 0xff] << 8) | table[p & 0xff];
		}
		return dst;
	}
}
