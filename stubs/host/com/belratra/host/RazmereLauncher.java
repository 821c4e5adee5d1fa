// The start: does the host's part only. It starts the API server stand-in on the sample data (stubs/data, or the
// folder given as -Drazmere.data), starts MainActivity in Robolectric (the app's host here), waits for its first
// fetch, selects each tab in turn, prints what the tab's activity that MainActivity started shows, then stops the server.
// Run: mvn -q test -Dtest=RazmereLauncher -Dsurefire.failIfNoSpecifiedTests=false
package com.belratra.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.belratra.R;
import com.belratra.razmere.views.MainActivity;
import com.belratra.razmere.widgets.MapTabView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.belratra.host.Host.text;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RazmereLauncher {

	@Test
	public void start() throws Exception {
		ApiServer server = Host.startServer(new File(System.getProperty("razmere.data", "stubs/data")));
		try {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			Host.waitForServerTask();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
				System.out.println("Napaka: " + shadowOf((AlertDialog) dialog).getMessage());

			TabHost tabs = main.get().getTabHost();
			for (int t = 0; t < tabs.getTabWidget().getTabCount(); t++) {
				tabs.setCurrentTab(t);
				System.out.println("== " + text(tabs.getTabWidget().getChildTabViewAt(t), R.id.tabsText) + " ==");
				Activity tab = main.get().getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
				if (tab instanceof MapTabView) {
					MapTabView map = (MapTabView) tab;
					for (int i = 0; i < map.mItemsOverlay.size(); i++) {
						OverlayItem marker = map.mItemsOverlay.getItem(i);
						System.out.println("  marker: " + marker.getTitle() + " - " + marker.getSnippet());
					}
				} else {
					ListView list = tab.findViewById(android.R.id.list);
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						View row = list.getAdapter().getView(i, null, list);
						System.out.println("  " + text(row, R.id.event_title) + " | " + text(row, R.id.event_summary) + " | " + text(row, R.id.event_time));
					}
				}
			}
			main.pause().stop();
		} finally {
			server.stop();
		}
	}
}
