package com.belratra.razmere.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlImageViewHelper {

	private static final String TAG = "UrlImageViewHelper";

	// Downloads the picture off the main thread and sets it on the ImageView on the main thread; nothing is cached.
	public static void setUrlDrawable(final ImageView imageView, final String url) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					Log.w(TAG, "Picture not loaded: " + url);
				}
			}
		}.start();
	}
}
