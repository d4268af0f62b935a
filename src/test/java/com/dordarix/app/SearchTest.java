/*
 * Tests the search flow. The main screen gathers name, home port and capacity range, asks once to
 * confirm the shell cost, then opens SearchResultActivity with the criteria as extras. The results
 * screen pages through matches by scrolling to its footer row, filters by capacity, and asks
 * before paying to open a ship's details. Server refusals are shown as the server's own toast
 * message, even after the screen is gone.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordarix.app.activity.MainActivity;
import com.dordarix.app.activity.SearchResultActivity;
import com.dordarix.app.activity.ShipDetailsActivity;
import com.dordarix.app.fragment.SearchResultFragment;
import com.dordarix.app.model.Ship;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTest {

	@Test
	public void searchAsksOnceThenOpensResultsWithCriteria() throws Exception {
		login();
		MainActivity main = start(MainActivity.class, null);
		// The main screen shows the shell count loaded at login.
		assertEquals("20", text(main, R.id.shell_text));
		type(main, R.id.search_edit_name, "宁港");
		type(main, R.id.search_edit_homeport, "宁波");
		click(main, R.id.search_capacity_button);
		// Item 2 of the capacity dialog is the 500 to 800 range, which the search sends as
		// separate minimum and maximum extras.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("500-800吨", text(main, R.id.search_edit_capacity));

		click(main, R.id.search_button);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("搜索将花费2个贝壳", shadowOf(alert).getTitle().toString());
		// Nothing opens until the cost dialog is confirmed.
		assertNull(shadowOf(main).getNextStartedActivity());
		confirm(alert);
		Bundle extras = shadowOf(main).getNextStartedActivity().getExtras();
		assertEquals("宁港", extras.getString(SearchResultFragment.INTENT_KEY_NAME));
		assertEquals("宁波", extras.getString(SearchResultFragment.INTENT_KEY_HOME_PORT));
		assertEquals(500, extras.getInt(SearchResultFragment.INTENT_KEY_MIN_CAPACITY));
		assertEquals(800, extras.getInt(SearchResultFragment.INTENT_KEY_MAX_CAPACITY));

		ShadowAlertDialog.reset();
		// A second search in the same screen skips the dialog and opens the results directly.
		click(main, R.id.search_button);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(SearchResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Only the name goes in the intent, so the other criteria are left out of the search.
	 */
	private ActivityController<SearchResultActivity> resultsScreen(String name) {
		Intent intent = new Intent(app, SearchResultActivity.class);
		intent.putExtra(SearchResultFragment.INTENT_KEY_NAME, name);
		return Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
	}

	private SearchResultActivity results(String name) {
		return resultsScreen(name).get();
	}

	/**
	 * Scrolls to the footer row, which loads the next page, until a page comes back empty and the
	 * list holds the expected ships and no footer. It scrolls only after the list has been told of
	 * a page, as a user sees it.
	 */
	private static List<String> loadAllPages(ListView list, int expected) throws Exception {
		// A one-element array, because the lambda cannot assign a local; it holds the count last
		// scrolled to.
		int[] shown = { 0 };
		waitFor(() -> {
			if (list.getCount() != shown[0]) {
				shown[0] = list.getCount();
				// The last position is the footer row; selecting it makes the list load the next
				// page, and only when the count has changed since the previous scroll.
				list.setSelection(shown[0] - 1);
			}
			return list.getCount() == expected;
		});
		return names(list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Ship) list.getAdapter().getItem(i)).Name);
		}
		return names;
	}

	@Test
	public void resultsPageUntilEmptyAndFilterByCapacity() throws Exception {
		login();
		SearchResultActivity activity = results("");
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		// All twelve ships arrive once a page comes back empty.
		assertEquals(12, loadAllPages(list, 12).size());
		// The search costs 2 shells, so 20 drops to 18.
		waitFor(() -> app.getShellCount() == 18);

		((Spinner) activity.findViewById(R.id.capacity_spinner)).setSelection(3);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("南通长丰12", "芜湖江海5"), names(list));
	}

	@Test
	public void resultsMatchNameOrOwnerAndAskOnceBeforeDetails() throws Exception {
		login();
		SearchResultActivity activity = results("王");
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		// "王" matches either a ship name or an owner, giving these three in server order.
		assertEquals(List.of("浙海运18", "南通长丰12", "浙海运26"), loadAllPages(list, 3));

		list.performItemClick(list.getChildAt(1), 1, 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Opening an unpaid ship asks first about its one-shell cost.
		assertEquals("查看船舶详情将话费1个贝壳", shadowOf(alert).getTitle().toString());
		confirm(alert);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShipDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Row 1 is s04.
		assertEquals("s04", details.getStringExtra("ship_id"));

		ShadowAlertDialog.reset();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Row 0, s01, opens with no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("s01", shadowOf(activity).getNextStartedActivity().getStringExtra("ship_id"));
	}

	@Test
	public void searchWithTooFewShellsShowsServerMessage() throws Exception {
		login();
		// One shell is fewer than the 2 a search costs, so the server refuses it.
		account().shells = 1;
		results("");
		waitFor(() -> "贝壳不足".equals(ShadowToast.getTextOfLatestToast()));
		// A refused search pays for no ships.
		assertTrue(account().paidShips.isEmpty());
	}

	@Test
	public void searchFailingAfterLeavingStillShowsServerMessage() throws Exception {
		login();
		account().shells = 1;
		PausedExecutorService background = holdBackgroundWork();
		// The screen is destroyed before the refused search returns, yet its message must still
		// appear.
		leave(resultsScreen(""));
		runHeld(background);
		assertEquals("贝壳不足", ShadowToast.getTextOfLatestToast());
	}
}
