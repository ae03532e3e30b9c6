package com.calvetec.chargingstatus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

// Displays a rating prompt at predetermined times
public class RatingPrompt {
		/**
		 * Rate opens the store page and stops future prompts. Later only closes the dialog. Never
		 * stops future prompts without opening the store. "noCalificar" is written only when
		 * prefEdit is non-null.
		 */
		public static void showRatingDialog(final Context context, final SharedPreferences.Editor prefEdit) {
			final Dialog dialog = new Dialog(context);
			dialog.setTitle(context.getString(R.string.calificar) + " Charging Time");
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(context);
			tv.setText(context.getString(R.string.calificarMsg));
			tv.setPadding(10, 10, 10, 20);
			ll.addView(tv);

			Button b1 = new Button(context);
			b1.setText(context.getString(R.string.calificar) + " Charging Time");
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.calvetec.chargingstatus"));
					context.startActivity(intent);
					if (prefEdit!=null) {
						prefEdit.putBoolean("noCalificar", true);
						prefEdit.commit();
					}
					dialog.dismiss();
				}
			});
			ll.addView(b1);

			Button b2 = new Button(context);
			b2.setText(context.getString(R.string.calificarDespues));
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			ll.addView(b2);

			Button b3 = new Button(context);
			b3.setText(context.getString(R.string.calificarNo));
			b3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (prefEdit!=null) {
						prefEdit.putBoolean("noCalificar", true);
						prefEdit.commit();
					}
					dialog.dismiss();
				}
			});
			ll.addView(b3);

			dialog.setContentView(ll);
			dialog.show();
		}

		/**
		 * Returns early once "noCalificar" is set, or when proVersion is false and average is
		 * below 15. Otherwise average is compared with the stored threshold "proximaPregunta".
		 */
		public static void maybeShowRatingPrompt(Context context, boolean proVersion, int average) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Did the user disable this message?
			if (prefs.getBoolean("noCalificar", false) == true ||
				(!proVersion && average < 15))
			{
				return;
			}
			int proximaPregunta = prefs.getInt("proximaPregunta", 0);
			final SharedPreferences.Editor prefEdit = prefs.edit();
			// The first call only stores a threshold 2 to 13 above average and shows nothing. For
			// example, average 20 with nextInt giving 5 stores 27.
			if (proximaPregunta == 0) // set first randomized value
			{
				int generated = new Random().nextInt(12)+2;
				prefEdit.putInt("proximaPregunta", generated+average);
			} else
			if (average >= proximaPregunta)
			{
				// Randomize next dialog appearance to not be annoying
				int generated = new Random().nextInt(12)+2;
				prefEdit.putInt("proximaPregunta", generated+average);
				// The threshold is pushed forward before the dialog shows, so whichever button is
				// pressed, the prompt waits for the new threshold.
				showRatingDialog(context, prefEdit);
			}
			prefEdit.commit();
	}
	
	
}
