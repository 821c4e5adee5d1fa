package com.belratra.razmere;

import android.app.Activity;
import android.app.Application;

import com.belratra.host.ApiServer;
import com.belratra.host.Host;
import com.belratra.razmere.service.LocationEventsManager;
import com.belratra.razmere.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each test runs the app against the API server stand-in, started on a copy of the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected ApiServer server;
	protected File data;
	protected Application app;
	private final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void startServer() throws Exception {
		// A fresh copy for each test, so writeData never touches stubs/data and one test's files
		// never reach the next.
		data = Files.createTempDirectory("razmere").toFile();
		// The path is relative to the working directory. listFiles gives null when it is missing,
		// so the test stops here.
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		server = Host.startServer(data);
		app = RuntimeEnvironment.getApplication();
		// These statics outlive a test in the same JVM. Clearing them makes the next GetInstance
		// read this test's data, not the previous test's.
		LocationEventsManager.instance = null;
		MainActivity.newC2DMMessage = false;
		MainActivity.preferencesChanged = false;
	}

	@After
	public void stopServer() {
		// Every activity from launchMain is paused and stopped while the server still runs, so
		// none stays resumed into the next test.
		for (ActivityController<MainActivity> main : started)
			main.pause().stop();
		server.stop();
	}

	protected void writeData(String file, String json) throws Exception {
		Files.write(new File(data, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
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
		Host.waitForServerTask();
		return main;
	}

	/** Selects a tab of MainActivity and hands back the activity that its TabHost started for that tab. */
	protected static Activity tab(MainActivity main, String tag) {
		// The TabHost starts a tab's activity when the tab is first shown, so the tab is selected
		// before asking for it.
		main.getTabHost().setCurrentTabByTag(tag);
		return main.getLocalActivityManager().getActivity(tag);
	}
}
