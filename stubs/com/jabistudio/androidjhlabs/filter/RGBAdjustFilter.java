// Stand-in for com.jabistudio.androidjhlabs.filter.RGBAdjustFilter (Android port of the JH Labs
// image filters, served by no Maven repository): scales red, green and blue by 1 + the factor set
// for each (all 1 by default), clamped to 0..255; alpha is kept.
package com.jabistudio.androidjhlabs.filter;

public class RGBAdjustFilter {
	private float rFactor = 1;
	private float gFactor = 1;
	private float bFactor = 1;

	public void setRFactor(float r) {
		rFactor = 1 + r;
	}

	public void setGFactor(float g) {
		gFactor = 1 + g;
	}

	public void setBFactor(float b) {
		bFactor = 1 + b;
	}

	public int[] filter(int[] src, int w, int h) {
		int n = w * h;
		int[] dst = new int[n];
		for (int i = 0; i < n; i++) {
			int p = src[i];
			int r = clamp((int) (((p >> 16) & 0xff) * rFactor));
			int g = clamp((int) (((p >> 8) & 0xff) * gFactor));
			int b = clamp((int) ((p & 0xff) * bFactor));
			dst[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		return dst;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}
}
