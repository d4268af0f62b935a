/*
 * Starts MainActivity through AppTest's start helper and checks the tab strip: the first tab's
 * title and indicator are shown, the third tab's indicator is hidden, a LoginActivity launch was
 * queued at start, and clicking the third tab moves the pager to index 2 and shows that tab's
 * indicator.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dordarix.app.activity.LoginActivity;
import com.dordarix.app.activity.MainActivity;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void loggedOutStartShowsThreeTabsAndOpensLogin() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		View[] tabs = { main.findViewById(R.id.tab_item_1), main.findViewById(R.id.tab_item_2), main.findViewById(R.id.tab_item_3) };
		assertEquals("搜索船舶", ((TextView) tabs[0].findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, tabs[0].findViewById(R.id.indicator).getVisibility());
		assertEquals(View.INVISIBLE, tabs[2].findViewById(R.id.indicator).getVisibility());
		// Robolectric returns null here when no activity was started, so a missing launch fails on
		// the next line with a NullPointerException rather than an assertion message.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		tabs[2].performClick();
		waitFor(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 2);
		assertEquals(View.VISIBLE, tabs[2].findViewById(R.id.indicator).getVisibility());
	}
}
