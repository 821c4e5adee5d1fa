/*
 * Tests LocationEventsManager's event-type filter. GetFilteredEvents drops events whose category
 * is unticked or outside the known types and returns the rest ordered by descending id.
 * SaveEventsFilter stores the ticks, and a newly built manager reads them back.
 */
package com.belratra.razmere.service;

import com.belratra.razmere.models.LocationEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LocationEventsManagerTest {

	private static LocationEvent event(int id, int category) {
		LocationEvent event = new LocationEvent();
		event.id = id;
		// The filter reads the category from pictureId, so the helper stores the category there.
		event.pictureId = category;
		return event;
	}

	@Test
	public void filterLeavesOutUntickedTypesAndOtherCategoriesNewestFirst() {
		LocationEventsManager manager = new LocationEventsManager(RuntimeEnvironment.getApplication());
		List<LocationEvent> events = new ArrayList<LocationEvent>();
		// Worked case with the starting filter: categories 1, 2 and 9 are kept (ids 5, 6 and 7); 3
		// and 4 are unticked, and 0 and 10 are dropped as other categories. Ordering by descending
		// id then gives 7, 6, 5.
		int[][] idAndCategory = {{5, 1}, {9, 3}, {7, 9}, {3, 0}, {8, 10}, {6, 2}, {2, 4}};
		for (int[] e : idAndCategory)
			events.add(event(e[0], e[1]));

		List<LocationEvent> shown = manager.GetFilteredEvents(manager.trafficEventFilter, events, true);
		assertEquals(3, shown.size());
		assertEquals(7, shown.get(0).id);
		assertEquals(6, shown.get(1).id);
		assertEquals(5, shown.get(2).id);
	}

	@Test
	public void savedFilterIsReadBackByANewManager() {
		LocationEventsManager manager = new LocationEventsManager(RuntimeEnvironment.getApplication());
		manager.trafficEventFilter[0] = false;
		// The saved filter lives in the app's storage, so the second manager below reads it
		// without sharing any fields with this one.
		manager.SaveEventsFilter();

		boolean[] filter = new LocationEventsManager(RuntimeEnvironment.getApplication()).trafficEventFilter;
		assertFalse(filter[0]);
		// Indexes 1 and 2 keep the values a fresh manager starts with; only index 0 was changed.
		assertEquals(true, filter[1]);
		assertEquals(false, filter[2]);
	}
}
