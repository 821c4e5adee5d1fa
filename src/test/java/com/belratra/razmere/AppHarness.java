package com.belratra.razmere;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;

import com.belratra.host.ApiServer;
import com.belratra.razmere.service.LocationEventsManager;
import com.belratra.razmere.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test runs the app against the API server stand-in, started on a copy of the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected ApiServer server;
	protected File data;
	protected Application app;
	private final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("razmere").toFile();
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		server = new ApiServer(0, data);
		System.setProperty("razmere.server.url", server.url());
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
		LocationEventsManager.instance = null;
		MainActivity.newC2DMMessage = false;
		MainActivity.preferencesChanged = false;
	}

	@After
	public void stopServer() {
		for (ActivityController<MainActivity> main : started)
			main.pause().stop();
		server.stop();
	}

	protected void writeData(String file, String json) throws Exception {
		Files.write(new File(data, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until done holds (10 s at most). */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static void waitForServerTask() {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}

	/** Starts MainActivity as the launcher does; it is stopped after the test. */
	protected ActivityController<MainActivity> launchMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(main);
		return main;
	}

	/** Starts MainActivity and waits for its first fetch. */
	protected ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> main = launchMain();
		waitForServerTask();
		return main;
	}
}
