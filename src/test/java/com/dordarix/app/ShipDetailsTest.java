/*
 * Tests the ship details screen: loading and paying for a ship, the newest-first call logs,
 * calling an owner, and the star and notification switches. Both switches change the user's
 * favorites on the server, and the main screen's My Ships list follows those changes. screen
 * builds the activity for a ship id, and details waits until the ship is shown. Some tests hold
 * background work instead, to act before the load finishes or after the screen is gone.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dordarix.app.activity.MainActivity;
import com.dordarix.app.activity.ShipDetailsActivity;
import com.dordarix.app.model.CallLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShipDetailsTest extends AppTest {

	private ActivityController<ShipDetailsActivity> screen(String shipId) {
		Intent intent = new Intent(app, ShipDetailsActivity.class);
		intent.putExtra("ship_id", shipId);
		return Robolectric.buildActivity(ShipDetailsActivity.class, intent).setup();
	}

	private ShipDetailsActivity details(String shipId) throws Exception {
		ShipDetailsActivity activity = screen(shipId).get();
		// The creation-time text is filled only once the ship has loaded, so it marks the whole
		// page as ready.
		waitFor(() -> activity.findViewById(R.id.create_time_text) != null && text(activity, R.id.create_time_text).length() > 0);
		return activity;
	}

	@Test
	public void detailsShowShipOwnersAndNewestCallLogsFirst() throws Exception {
		login();
		ShipDetailsActivity activity = details("s02");
		assertEquals("宁港货运7", activity.getSupportActionBar().getTitle().toString());
		assertEquals("创建于2023-05-11", text(activity, R.id.create_time_text));
		assertEquals("650吨", text(activity, R.id.capacity_text));
		assertEquals("430吨", text(activity, R.id.net_weight_text));
		assertEquals("9.0", text(activity, R.id.hold_width_text));
		assertEquals("4.8", text(activity, R.id.hold_height_text));
		assertEquals("55.5", text(activity, R.id.length_text));
		assertEquals("3.6", text(activity, R.id.draught_text));
		assertEquals("李海", text(activity, R.id.ship_owner_text1));
		assertEquals("13900000003", text(activity, R.id.ship_owner_phone_text2));
		assertEquals("可装40尺柜", text(activity, R.id.ship_notes_text));
		// Opening the details costs one shell, so 20 becomes 19.
		assertEquals(19, account().shells);

		ListView logs = (ListView) activity.findViewById(R.id.activity_list);
		// The list has four items, and items 1 to 3 are read as call logs.
		waitFor(() -> logs.getAdapter().getCount() == 4);
		CallLog first = (CallLog) logs.getAdapter().getItem(1);
		CallLog second = (CallLog) logs.getAdapter().getItem(2);
		CallLog third = (CallLog) logs.getAdapter().getItem(3);
		// Each log is strictly newer than the one after it.
		assertTrue(first.CreatedTime.after(second.CreatedTime) && second.CreatedTime.after(third.CreatedTime));

		click(activity, R.id.call_owner_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 of the owner dialog dials the second owner's number.
		assertEquals("tel:13900000003", shadowOf(activity).getNextStartedActivity().getData().toString());
		waitFor(() -> account().activities.size() == 1);
		assertEquals("CallOwner", account().activities.get(0).get("ActivityNotes").asText());
		// Calls from this screen are reported with page id 4, unlike the 2 the My Ships page uses.
		assertEquals("4", account().activities.get(0).get("PageId").asText());
	}

	@Test
	public void starAddsAndRemovesFavoriteAndMyShipsFollows() throws Exception {
		login();
		// The main screen stays alive behind the details so that its My Ships list can be checked
		// as favorites change.
		MainActivity main = start(MainActivity.class, null);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		ListView myShips = (ListView) main.findViewById(R.id.listview);
		ShipDetailsActivity activity = details("s03");

		click(activity, R.id.favorite_button);
		// The star adds the ship on the server, and the open list gains its row.
		waitFor(() -> app.isFavoriteShip("s03") && myShips.getAdapter().getCount() == 1);
		assertTrue(account().favorites.containsKey("s03"));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

		click(activity, R.id.favorite_button);
		// A second press removes it from both again.
		waitFor(() -> !app.isFavoriteShip("s03") && myShips.getAdapter().getCount() == 0);
		assertFalse(account().favorites.containsKey("s03"));
	}

	@Test
	public void detailsLoadedAfterLeavingAreStillPaidFor() throws Exception {
		login();
		PausedExecutorService background = holdBackgroundWork();
		leave(screen("s02"));
		runHeld(background);
		// Even though the screen was destroyed before the load finished, the server still records
		// s06's sibling s02 as paid.
		assertTrue(account().paidShips.contains("s02"));
	}

	@Test
	public void starWaitsForTheShipToLoad() throws Exception {
		login();
		PausedExecutorService background = holdBackgroundWork();
		ShipDetailsActivity activity = screen("s06").get();
		// Pressed while the ship is still loading; this press adds no favorite.
		click(activity, R.id.favorite_button);
		runHeld(background);
		assertFalse(app.isFavoriteShip("s06"));

		// Once the load has run, the same button adds the ship.
		click(activity, R.id.favorite_button);
		runHeld(background);
		assertTrue(account().favorites.containsKey("s06"));
	}

	@Test
	public void notificationSwitchAddsShipThenFlipsFlag() throws Exception {
		login();
		ShipDetailsActivity activity = details("s05");
		// With no favorite yet, the first press adds the ship with notifications on.
		click(activity, R.id.notification_button);
		waitFor(() -> app.isFavoriteShip("s05"));
		assertTrue(account().favorites.get("s05").get("NotificationRegistered").asBoolean());

		// Later presses only flip the notification flag, shown by its own toasts.
		click(activity, R.id.notification_button);
		waitFor(() -> "取消提醒成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(account().favorites.get("s05").get("NotificationRegistered").asBoolean());

		click(activity, R.id.notification_button);
		waitFor(() -> "添加提醒成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(account().favorites.get("s05").get("NotificationRegistered").asBoolean());
	}
}
