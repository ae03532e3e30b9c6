// Ad stand-in: the banner view. It loads nothing from any network; a load shows a plain
// placeholder ("Ad") of the set size, and resume, pause and destroy do nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		float density = getResources().getDisplayMetrics().density;
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.LTGRAY);
		addView(placeholder, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
