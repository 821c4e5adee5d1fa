// Robolectric host glue shared by the launcher and the tests: the device's part around the app.
package com.belratra.host;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	/** Starts the API server stand-in on a data folder and points the app at it (razmere.server.url). */
	public static ApiServer startServer(File data) throws IOException {
		ApiServer server = new ApiServer(0, data);
		System.setProperty("razmere.server.url", server.url());
		// a device always has an ANDROID_ID; Robolectric's has none
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
		return server;
	}

	/** The text of a TextView inside parent. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until done holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Waits until MainActivity's server task has dismissed its progress dialog. */
	public static void waitForServerTask() {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}
}
