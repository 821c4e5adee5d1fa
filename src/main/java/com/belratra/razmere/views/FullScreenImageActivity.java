/*
 * Shows full screen the image whose URL comes in the launching intent, and closes when that image
 * is tapped. A Flurry analytics session is opened in onStart and ended in onStop, so it spans the
 * visible lifetime.
 */
package com.belratra.razmere.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.belratra.R;
import com.belratra.razmere.widgets.UrlImageViewHelper;

public class FullScreenImageActivity extends Activity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_image);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The intent must carry a "url" string extra; getExtras returns null when the intent has
		// no extras at all.
		String url = extras.getString("url");

		ImageView imageView = (ImageView) findViewById(R.id.image_viewer_image);

		UrlImageViewHelper.setUrlDrawable(imageView, url);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		// Ends the session before super.onStop, mirroring the start made after super.onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

}
