/*
 * Covers the My Ships page: favorites sorted by last call time, opening a ship from the list,
 * following favorite changes after the screen is gone, and the dial-and-report path. That path
 * reads call durations from the phone's call log once the phone goes idle. CallLogProvider backs
 * the call log with an in-memory table. callEnds writes a log row and sends the idle broadcast.
 * Favorites are created on the server through the service client and reloaded with getUserData
 * before MainActivity starts.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordarix.app.activity.MainActivity;
import com.dordarix.app.activity.ShipDetailsActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyShipsTest extends AppTest {

	/** The phone's call log, which the host provides: one table the app reads through CallLog.Calls. */
	public static class CallLogProvider extends ContentProvider {
		private SQLiteDatabase db;
		static Cursor lastCursor;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that exists only for this provider instance.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, duration TEXT, date INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri is ignored, since there is one table. The cursor is kept so the test can
			// check that the reader closed it.
			return lastCursor = db.query("calls", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the uri as the result.
			return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Logs a call to the second owner's number with the given duration, then sets the phone idle
	 * and broadcasts the state change. The test expects that to produce a report carrying this
	 * duration.
	 */
	private void callEnds(String duration) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "13900000003");
		call.put(CallLog.Calls.DURATION, duration);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	/**
	 * Adds the ship, then sets its last call time hoursAgo hours back (3,600,000 ms per hour). For
	 * example, 50 gives 180,000,000 ms earlier, which the list shows as two whole days.
	 */
	private void addFavorite(String shipId, long hoursAgo) throws Exception {
		app.getServiceClient().addFavoriteShip(app.getCurrentUser().Id, shipId, false, new Date());
		app.getServiceClient().updateFavoriteShip(app.getCurrentUser().Id, shipId, false,
				new Date(System.currentTimeMillis() - hoursAgo * 3600000));
	}

	/**
	 * Page 1 of the main pager holds the My Ships list.
	 */
	private ListView myShips(MainActivity main) throws Exception {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		return (ListView) main.findViewById(R.id.listview);
	}

	private static View row(ListView list, int position) {
		// Builds the row through the adapter with no view to reuse, so it does not depend on what
		// the ListView has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return rows;
	}

	@Test
	public void myShipsListFavoritesMostRecentlyCalledFirst() throws Exception {
		login();
		addFavorite("s01", 50);
		addFavorite("s05", 3);
		// s03 is added without the last-call update, and its server-side last call time is
		// removed, so it has none.
		app.getServiceClient().addFavoriteShip(app.getCurrentUser().Id, "s03", false, new Date());
		account().favorites.get("s03").remove("UserLastCallTime");
		// Reloads the user's data so MainActivity starts with the three favorites.
		app.getUserData();

		MainActivity main = start(MainActivity.class, null);
		ListView list = myShips(main);
		// Newest call first (s05 at 3 hours, s01 at 50 hours); s03, never called, goes last with
		// an empty time.
		assertEquals(List.of("芜湖江海5", "浙海运18", "舟山顺达3"), rows(list, R.id.name_text));
		assertEquals(List.of("3小时前", "2天前", ""), rows(list, R.id.last_call_time_text));

		// Row 1 is s01, which opens its details directly, with no pay prompt.
		list.performItemClick(row(list, 1), 1, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(ShipDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("s01", details.getStringExtra("ship_id"));
	}

	@Test
	public void myShipsStopsFollowingFavoritesOnceLeft() throws Exception {
		login();
		// The screen that followed favorites is destroyed before the change, and the change must
		// still be recorded afterwards.
		leave(Robolectric.buildActivity(MainActivity.class).setup());
		app.addFavorite(app.getServiceClient().getShip("s01"), false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFavoriteShip("s01"));
	}

	@Test
	public void callingSecondOwnerDialsResortsAndReportsDuration() throws Exception {
		// Grants phone-state and call-log reading and registers CallLogProvider under the call log
		// authority, so CallLog.Calls queries reach its table.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// A call already in the log before any dialing; the later reports carry 42 and 7 and never
		// this row's 5.
		ContentValues earlier = new ContentValues();
		earlier.put(CallLog.Calls.NUMBER, "13900000003");
		earlier.put(CallLog.Calls.DURATION, "5");
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, earlier);
		login();
		addFavorite("s01", 1);
		addFavorite("s02", 5);
		app.getUserData();
		MainActivity main = start(MainActivity.class, null);
		ListView list = myShips(main);
		// s02 was called 5 hours ago and s01 1 hour ago, so s02 starts second.
		assertEquals("宁港货运7", rows(list, R.id.name_text).get(1));

		row(list, 1).findViewById(R.id.phone_call_button).performClick();
		// Item 1 of the owner dialog is the second owner, whose number is dialed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:13900000003", shadowOf(main).getNextStartedActivity().getData().toString());
		// Dialing gives s02 a new last call time, so the list resorts it to the top.
		waitFor(() -> rows(list, R.id.name_text).get(0).equals("宁港货运7"));
		// The server's last call time now starts with today's date.
		assertTrue(account().favorites.get("s02").get("UserLastCallTime").asText().startsWith(
				new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date())));
		waitFor(() -> account().activities.size() == 1);
		// The dial itself is reported first, with page id 2.
		assertEquals("2", account().activities.get(0).get("PageId").asText());

		// the call ends: the phone logs it and goes idle
		callEnds("42");
		waitFor(() -> account().activities.size() == 2);
		JsonNode reported = account().activities.get(1);
		assertEquals("CallOwner", reported.get("ActivityType").asText());
		assertEquals("13900000003", reported.get("ActivityNotes").asText());
		assertEquals("42", reported.get("String1").asText());
		// The log was read through a cursor that has since been closed.
		assertTrue(CallLogProvider.lastCursor.isClosed());

		// the next idle reports only the call logged since
		callEnds("7");
		// Only the row written since the last idle is reported.
		waitFor(() -> account().activities.size() >= 3);
		assertEquals("7", account().activities.get(2).get("String1").asText());
	}
}
