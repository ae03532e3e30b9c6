// Ad stand-in: an ad request, built by new AdRequest.Builder().build(). It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
