// Ad stand-in: a banner size; g is the standard banner, 320 x 50 dp.
package com.google.android.gms.ads;

public class d_2 {
	public static final d_2 g = new d_2(320, 50);

	final int width;
	final int height;

	d_2(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
