/*
 * Drives the account flows (login, register, password change, switching user, restarting with a
 * saved token, and an unauthorized answer) through the real screens against the local
 * ShipDataServer. Each test then checks the saved prefs, the application's user and shell state,
 * and the server's stored account. Server calls run on background threads, so results are awaited
 * with waitFor. Where a screen must be left first, holdBackgroundWork pauses the work and runHeld
 * releases it.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dordarix.app.activity.ChangePasswordActivity;
import com.dordarix.app.activity.LoginActivity;
import com.dordarix.app.activity.MainActivity;
import com.dordarix.app.fragment.LoginFragment;
import com.dordarix.app.fragment.RegisterFragment;
import com.dordarix.stub.ShipDataServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * Login and register forms share the phone and password input ids, so one helper fills
	 * whichever fragment the container holds and presses the given button.
	 */
	private LoginActivity submit(LoginActivity activity, String phone, String password, int button) throws Exception {
		type(activity, R.id.phone_num_input, phone);
		type(activity, R.id.password_input, password);
		click(activity, button);
		return activity;
	}

	@Test
	public void loginSavesTokenAndUserAndCloses() throws Exception {
		// A null intent leaves the extras null, so the fragment starts with no arguments.
		LoginActivity activity = submit(start(LoginActivity.class, null), PHONE, PASSWORD, R.id.login_button);
		// The screen closes only after a successful login, which answers asynchronously.
		waitFor(activity::isFinishing);
		assertNotNull(app.getPrefs().getString(VivPrefs.PREFS_AUTH_TOKEN, null));
		assertEquals("测试船主", app.getCurrentUser().DisplayName);
		// The shell count is loaded along with the login, so it is checked together with the token
		// and the user.
		assertEquals(20, app.getShellCount());
		// The user is also stored through VivLocal, apart from the prefs token.
		assertEquals(PHONE, new VivLocal(app).loadUser().Name);
	}

	@Test
	public void loginRejectsEmptyFieldsAndWrongPassword() throws Exception {
		// An empty password is refused locally before any request, so the toast is already there
		// without waiting.
		LoginActivity activity = submit(start(LoginActivity.class, null), PHONE, "", R.id.login_button);
		assertEquals("用户名/密码不能为空", ShadowToast.getTextOfLatestToast());

		// A wrong password does reach the server, so its refusal toast arrives later.
		submit(activity, PHONE, "wrong", R.id.login_button);
		waitFor(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// A failed login must neither close the screen nor mark the user as logged in.
		assertFalse(activity.isFinishing());
		assertFalse(app.isUserLogin());
	}

	@Test
	public void registerCreatesUserThenLogsIn() throws Exception {
		LoginActivity activity = start(LoginActivity.class, null);
		click(activity, R.id.goto_register_button);
		// The fragment replace commits through the main looper, so the register form exists only
		// after it runs.
		waitFor(() -> activity.findViewById(R.id.register_button) != null);
		// A phone the server does not know yet, so the registration succeeds.
		submit(activity, "13700000000", "船主pw", R.id.register_button);
		waitFor(activity::isFinishing);
		// The server keeps the password exactly as typed, non-ASCII characters included.
		assertEquals("船主pw", server.account("13700000000").password);
		assertEquals("13700000000", app.getCurrentUser().Name);
	}

	@Test
	public void registerShowsServerMessageForTakenPhoneAndLinksBackToLogin() throws Exception {
		LoginActivity activity = start(LoginActivity.class, null);
		activity.navigateToRegister();
		waitFor(() -> fragment(activity) instanceof RegisterFragment);
		// PHONE is already registered, so the server refuses it and the toast shows the server's
		// own message.
		submit(activity, PHONE, "pw", R.id.register_button);
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// The refused registration leaves the existing account's password untouched.
		assertEquals(PASSWORD, account().password);

		click(activity, R.id.goto_login_button);
		waitFor(() -> fragment(activity) instanceof LoginFragment);
	}

	@Test
	public void registerFinishingAfterLeavingStillLogsIn() throws Exception {
		// Paused before the screen is built, so the register request is queued rather than run.
		PausedExecutorService background = holdBackgroundWork();
		// Built through a controller rather than start so that leave can destroy the screen later.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		screen.get().navigateToRegister();
		// Commits the fragment replace so the register inputs exist before typing.
		shadowOf(Looper.getMainLooper()).idle();
		submit(screen.get(), "13700000000", "pw", R.id.register_button);
		leave(screen);
		// The queued registration finishes only after the screen is destroyed, yet the application
		// must still end up logged in as the new user.
		runHeld(background);
		assertTrue(app.isUserLogin());
		assertEquals("13700000000", app.getCurrentUser().Name);
	}

	/**
	 * Whatever showFragment last put in the container.
	 */
	private static Object fragment(LoginActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void changePasswordChecksFieldsThenSavesAndClears() throws Exception {
		// Changing the password needs a logged-in user, whose old password the server checks.
		login();
		ChangePasswordActivity activity = start(ChangePasswordActivity.class, null);
		type(activity, R.id.old_password, PASSWORD);
		type(activity, R.id.new_password, "new1");
		click(activity, R.id.change_button);
		// The confirm field was never filled, so the check fails locally and shows its toast at
		// once.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.confirm_password, "new2");
		click(activity, R.id.change_button);
		// A confirmation that differs from the new password is also refused before any request.
		assertEquals("2次密码输入不一致", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.old_password, "wrong");
		type(activity, R.id.confirm_password, "new1");
		click(activity, R.id.change_button);
		// With matching fields the request reaches the server, which refuses the wrong old
		// password.
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(PASSWORD, account().password);

		type(activity, R.id.old_password, PASSWORD);
		click(activity, R.id.change_button);
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("new1", account().password);
		// After a successful change the new-password field is cleared.
		assertEquals("", text(activity, R.id.new_password));
	}

	@Test
	public void switchUserLogsOutAndOpensLogin() throws Exception {
		login();
		MainActivity main = start(MainActivity.class, null);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
		waitFor(() -> main.findViewById(R.id.switch_user_button) != null);
		click(main, R.id.switch_user_button);

		// Switching user clears the token, the stored user and the current user, resets the shell
		// count to -1 and drops the login flag.
		assertNull(app.getPrefs().getString(VivPrefs.PREFS_AUTH_TOKEN, null));
		assertNull(new VivLocal(app).loadUser());
		assertNull(app.getCurrentUser());
		assertEquals(-1, app.getShellCount());
		assertFalse(app.isUserLogin());
		// Then it opens the login screen.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void savedTokenKeepsUserLoggedInAtNextStart() throws Exception {
		login();
		// Running onCreate again acts as the next app start, which must restore the user from the
		// saved token into both the application and its service client.
		app.onCreate();
		assertTrue(app.isUserLogin());
		assertEquals(PHONE, app.getCurrentUser().Name);
		assertEquals(PHONE, app.getServiceClient().getUser().Name);
		MainActivity main = start(MainActivity.class, null);
		// A logged-in start opens no login screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void unauthorizedAnswerDropsSavedToken() throws Exception {
		login();
		// A restarted server does not accept the token issued earlier, so the next call answers
		// 401.
		server.stop();
		server = new ShipDataServer();
		server.start();
		try {
			app.getServiceClient().getUser();
			fail();
		} catch (VivServiceException e) {
			assertEquals(401, e.getCode());
		}
		// The client also drops the token that got the 401.
		assertNull(app.getPrefs().getString(VivPrefs.PREFS_AUTH_TOKEN, null));
	}
}
