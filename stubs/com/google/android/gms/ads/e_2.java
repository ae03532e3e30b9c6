// Ad stand-in: the banner view. It loads nothing from any network; a load shows a plain
// placeholder ("Ad") of the set size, and a() resume, b() pause and c() destroy do nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class e_2 extends FrameLayout {
	private d_2 adSize;

	public e_2(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(d_2 adSize) {
		this.adSize = adSize;
	}

	public void a(c_2 request) {
		float density = getResources().getDisplayMetrics().density;
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.LTGRAY);
		addView(placeholder, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
	}

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}
}
