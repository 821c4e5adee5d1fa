package com.belratra.razmere.views;

import android.app.ProgressDialog;
import android.widget.TabHost;
import android.widget.TextView;

import com.belratra.R;
import com.belratra.razmere.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHarness {

	@Test
	public void firstStartFetchesEventsBehindProgressDialogAndFillsTheTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitForServerTask();

		ShadowTabHost tabs = shadowOf(main.getTabHost());
		String[] titles = {"Zemljevid", "Seznam", "Kamere"};
		String[] tags = {"EventsMap", "EventsList", "CamerasMap"};
		for (int i = 0; i < 3; i++) {
			TextView title = shadowOf(tabs.getSpecByTag(tags[i])).getIndicatorAsView().findViewById(R.id.tabsText);
			assertEquals(titles[i], title.getText().toString());
		}
		EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class,
				shadowOf(tabs.getSpecByTag("EventsList")).getContentAsIntent()).setup().get();
		assertEquals(7, list.getListAdapter().getCount());
	}
}
