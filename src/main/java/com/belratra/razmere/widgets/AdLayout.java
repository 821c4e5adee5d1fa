/*
 * Shows a promotional banner on every tenth inflation and opens a store listing when tapped. A
 * show counter kept in the default shared preferences persists across launches. Each inflation
 * adds one; the view hides while the count is under SHOW_PERIOD. On the tenth inflation the count
 * reaches 10, so the banner stays visible, the counter resets to 0, and a random pair of text
 * lines is set.
 */
package com.belratra.razmere.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratra.R;

public class AdLayout extends LinearLayout {

	private static final int SHOW_PERIOD = 10;
	private static final String SHOW_PERIOD_PREFERENCES_KEY = "show_ad_cnt";
	private static final String APP_ID = "com.zg.fotosfera";

	/**
	 * lines1 and lines2 are read in pairs by the same index, so their entries must line up.
	 */
	private String[] lines1 = new String[] { "Razvijte vaše najljubše fotografije", "Razvijte vaše najljubše fotografije", "Razvijte si svoje najljubše fotke.", "Pošljite fotografije v razvijanje." };
	private String[] lines2 = new String[] { "neposredno iz vašega telefona.", "Prenesite si Android aplikacijo.", "Stroški dostave samo 2,90€","Ugodne cene. Poštnina samo 2,90€." };

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The tap opens the store details page for APP_ID through the market URI scheme.
				intent.setData(Uri.parse("market://details?id=" + APP_ID));
				getContext().startActivity(intent);
			}
		});

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		incrementShowCount();

		int showCount = getShowCount();

		if (showCount < SHOW_PERIOD) {
			hide();
		} else {
			// reset
			resetShowCount();
			
			// Math.random() lies in [0, 1), so with four entries the index is 0 to 3.
			int line = (int)(Math.random() * lines1.length);

			// The bounds check keeps the pick valid even if the two arrays differ in length.
			if (line >= 0 && line < lines1.length && line < lines2.length) {
				TextView line1 = (TextView) findViewById(R.id.adTextLine1);
				line1.setText(lines1[line]);

				TextView line2 = (TextView) findViewById(R.id.adTextLine2);
				line2.setText(lines2[line]);
			}
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		// INVISIBLE keeps the banner's layout space, so the views around it do not shift.
		setVisibility(View.INVISIBLE);
	}

	private int getShowCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getInt(SHOW_PERIOD_PREFERENCES_KEY, 0);
	}

	private void resetShowCount() {
		setShowCount(0);
	}

	private void incrementShowCount() {
		int cnt = getShowCount() + 1;
		setShowCount(cnt);
	}

	private void setShowCount(int cnt) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(SHOW_PERIOD_PREFERENCES_KEY, cnt);
		// commit writes at once, so the next inflation reads the updated count.
		edit.commit();
	}
}
