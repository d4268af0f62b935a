/*
 * Tests the settings page and the contact, about and push-bind paths. The settings page follows
 * login and shell-count broadcasts. Contact us and about us load help data from the server and
 * show its phones and numbers, and the help data is kept on the application even if the screen is
 * left first. Login binds the push service, and PushBindBroadcastReceiver records the bind while
 * the id reaches the server.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dordarix.app.activity.AboutUsActivity;
import com.dordarix.app.activity.ContactUsActivity;
import com.dordarix.app.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

	@Test
	public void settingsFollowUserAndShellBroadcasts() throws Exception {
		// Started before login, so the settings page shows empty name and shell text.
		MainActivity main = start(MainActivity.class, null);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
		waitFor(() -> main.findViewById(R.id.name_text) != null);
		assertEquals("", text(main, R.id.name_text) + text(main, R.id.shell_text));

		login();
		// Logging in updates the open page through broadcasts, with no restart.
		waitFor(() -> text(main, R.id.name_text).equals("测试船主"));
		assertEquals("贝壳：20", text(main, R.id.shell_text));

		account().shells = 7;
		// Shell count changes made on the server reach the page once updateShellCount reloads
		// them.
		app.updateShellCount();
		waitFor(() -> text(main, R.id.shell_text).equals("贝壳：7"));
	}

	@Test
	public void contactUsListsPhonesThatOpenACallDialogAndQqNumbers() throws Exception {
		ContactUsActivity activity = start(ContactUsActivity.class, null);
		waitFor(() -> activity.findViewById(R.id.qq_text) != null && text(activity, R.id.qq_text).length() > 0);
		// Each phone and number ends with a newline, including the last.
		assertEquals("0574-88880001\n0574-88880002\n", text(activity, R.id.phone_text));
		assertEquals("800001001\n800001002\n", text(activity, R.id.qq_text));

		TextView phones = textView(activity, R.id.phone_text);
		// Every phone in the text is its own clickable span, in listed order.
		ClickableSpan[] links = ((Spanned) phones.getText()).getSpans(0, phones.length(), ClickableSpan.class);
		// The second span belongs to the second phone; clicking it asks for confirmation, titled
		// with that number, before calling.
		links[1].onClick(phones);
		assertEquals("拨打:0574-88880002", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		Intent call = shadowOf(activity).getNextStartedActivity();
		// A confirmed call uses ACTION_CALL, which places the call directly rather than opening
		// the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0574-88880002", call.getData().toString());
	}

	@Test
	public void aboutUsShowsDescriptionsAndFirstPhoneAndQq() throws Exception {
		AboutUsActivity activity = start(AboutUsActivity.class, null);
		waitFor(() -> activity.findViewById(R.id.qq_text) != null && text(activity, R.id.qq_text).length() > 0);
		assertEquals("查找货船，查看船舶资料，直接联系船东。", text(activity, R.id.description_text));
		assertEquals("东海船讯专注于内河与近海货船信息服务。", text(activity, R.id.company_text));
		// About us shows only the first phone and the first number, each with its label.
		assertEquals("电话：0574-88880001", text(activity, R.id.phone_text));
		assertEquals("QQ：800001001", text(activity, R.id.qq_text));
	}

	@Test
	public void aboutUsLoadedAfterLeavingKeepsTheHelp() throws Exception {
		PausedExecutorService background = holdBackgroundWork();
		leave(Robolectric.buildActivity(AboutUsActivity.class).setup());
		runHeld(background);
		// The help loaded after the screen was destroyed is still stored on the application.
		assertEquals("800001001", app.getHelpinfo().CompanyQQ[0]);
	}

	@Test
	public void loginBindsPushAndSendsCloudPushId() throws Exception {
		// No bind is recorded before login.
		assertFalse(VivUtils.hasBaiduPushBind(app));
		login();
		// The push user id reaches the server asynchronously after login.
		waitFor(() -> account().cloudPushId != null);
		assertTrue(account().cloudPushId.length() > 0);
		assertTrue(VivUtils.hasBaiduPushBind(app));
	}
}
