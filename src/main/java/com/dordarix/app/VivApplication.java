/*
 * Holds the app-wide session: the signed-in user, the shell count, the favorite ships and a ship
 * cache. It keeps them in step with the remote service through the service client. onCreate must
 * run first: it sets up the preferences, the service client and the local store, restores any
 * saved user, and registers receivers for phone-state changes, call-owner reports and push-bind
 * requests. login and getUserData pull the user, shells and favorites from the service, and each
 * change is announced with an ACTION_* broadcast so that screens can refresh. Call-tracking state
 * is shared with the phone-state receiver by writing its fields directly.
 */
package com.dordarix.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.FrontiaApplication;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.dordarix.app.model.Help;
import com.dordarix.app.model.Ship;
import com.dordarix.app.model.User;
import com.dordarix.app.receiver.PhoneStateBroadcastReceiver;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VivApplication extends Application {
	/**
	 * Extra keys that the call-owner receiver registered in onCreate reads from ACTION_CALL_OWNER
	 * intents.
	 */
	public static final String KEY_DURATION = "duration";
	public static final String KEY_PHONE_NUMBER = "phone_number";
	/**
	 * The user, shell and favorite actions are sent with no extras after each change.
	 * ACTION_CALL_OWNER and ACTION_BAIDU_PUSH_BIND are the actions listened for in onCreate.
	 */
	public static final String ACTION_USER_CHANGED = "com.dordarix.app.user_changed";
	public static final String ACTION_SHELL_CHANGED = "com.dordarix.app.shell_changed";
	public static final String ACTION_FAVORITE_CHANGED = "com.dordarix.app.favorite_changed";
	public static final String ACTION_CALL_OWNER = "com.dordarix.app.call_owner";
	public static final String ACTION_BAIDU_PUSH_BIND = "com.dordarix.app.baidu_push_bind";
	public static final String ACTION_LOGIN_SUCCEED = "com.dordarix.app.login_succeed";
	public static final String KEY_BAIDU_USER_ID = "baidu_user_id";
	/**
	 * Both custom receivers in onCreate require the sender to hold this permission, so apps
	 * without it cannot trigger a call report or a push bind.
	 */
	public static final String PERMISSION_BROADCAST = "com.dordarix.app.permission.BROADCAST";
	private static final String SHARED_PREFS = "viv";
	private static final String TAG = "VivApplication";
	/**
	 * Passed to PushManager.startWork after a successful login.
	 */
	public static final String BAIDU_PUSH_KEY = "YOUR_BAIDU_PUSH_API_KEY";

	private VivServiceClient mVivServiceClient;
	private VivLocal mLocal;
	private User mUser;
	/**
	 * Holds -1 until the count is fetched and is set back to -1 on logout, so -1 means the count
	 * is unknown.
	 */
	private int mShells;
	/**
	 * Keyed by ShipId. Each add or remove rebuilds the map from the service's list, so it mirrors
	 * the server rather than local edits.
	 */
	private Map<String, Ship> mFavoriteShips;
	private Map<String, Ship> mCachedShips;
	private SharedPreferences mSharedPreferences;
	private Help mHelpInfo;
	/**
	 * Volatile so that a value written on one thread is seen by readers on another.
	 */
	private volatile int mPreviousCallId;
	private volatile String mCurrentCallNumber;
	private PhoneStateBroadcastReceiver mPhoneStateReceiver;
	private BroadcastReceiver mCallOwnerReceiver;
	private BroadcastReceiver mBaiduPushBindReceiver;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		MobclickAgent.setDebugMode(true);
		AnalyticsConfig.setAppkey("YOUR_UMENG_APP_KEY");
		AnalyticsConfig.setChannel("viv");
		FrontiaApplication.initFrontiaApplication(this);

		mSharedPreferences = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		mVivServiceClient = new VivServiceClient(this, mSharedPreferences);
		mLocal = new VivLocal(this);

		// loadUser returns null when the account file is missing or unreadable, which leaves mUser
		// null until login.
		final User user = mLocal.loadUser();

		if (user != null) {
			mUser = user;
		}

		mShells = -1;
		mCachedShips = new HashMap<String, Ship>();
		mFavoriteShips = new HashMap<String, Ship>();

		// The receiver is kept in a field because setCurrentCallNumber and updatePreviousCallLogId
		// write straight into this same instance.
		IntentFilter phoneStateFilter = new IntentFilter();
		phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		mPhoneStateReceiver = new PhoneStateBroadcastReceiver();
		registerReceiver(mPhoneStateReceiver, phoneStateFilter);

		IntentFilter callOwnerfilter = new IntentFilter();
		callOwnerfilter.addAction(ACTION_CALL_OWNER);
		mCallOwnerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on the main thread. The report is handed to sendCallDurationUserActivity,
				// which makes the network call in an AsyncTask.
				sendCallDurationUserActivity(intent.getStringExtra(KEY_PHONE_NUMBER),
						intent.getStringExtra(KEY_DURATION));
			}
		};
		registerReceiver(mCallOwnerReceiver, callOwnerfilter, PERMISSION_BROADCAST, null);

		IntentFilter pushBindFilter = new IntentFilter();
		pushBindFilter.addAction(ACTION_BAIDU_PUSH_BIND);
		mBaiduPushBindReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				bindBaiduPushId(intent.getStringExtra(KEY_BAIDU_USER_ID));
			}
		};
		registerReceiver(mBaiduPushBindReceiver, pushBindFilter, PERMISSION_BROADCAST, null);

		// Must follow the receiver's creation, because this call also writes the latest call id
		// into mPhoneStateReceiver.
		updatePreviousCallLogId();
	}

	@Override
	public void onTerminate() {
		unregisterReceiver(mPhoneStateReceiver);
		unregisterReceiver(mCallOwnerReceiver);
		unregisterReceiver(mBaiduPushBindReceiver);
	}

	public VivServiceClient getServiceClient() {
		return mVivServiceClient;
	}

	public User getCurrentUser() {
		return mUser;
	}

	public int getShellCount() {
		return mShells;
	}

	public Map getFavoriteShips() {
		return mFavoriteShips;
	}

	public Help getHelpinfo() {
		return mHelpInfo;
	}

	public SharedPreferences getPrefs() {
		return mSharedPreferences;
	}

	public boolean isUserLogin() {
		return mVivServiceClient.isAuthenticated();
	}

	/**
	 * Returns false without fetching anything when the service rejects the credentials. On
	 * success, getUserData runs before push registration starts, and its exceptions propagate, so
	 * a failed fetch throws instead of returning.
	 */
	public boolean login(String username, String password) throws VivServiceException, IOException {
		boolean loginOK = false;
		if (mVivServiceClient.login(username, password)) {
			getUserData();
			PushManager.startWork(getApplicationContext(), 0, BAIDU_PUSH_KEY);

			loginOK = true;
		}

		return loginOK;
	}

	/**
	 * Each field is cleared before its broadcast, so receivers read the empty state. The service
	 * client is replaced only after its token is removed, so the next login starts on a fresh
	 * client.
	 */
	public void logout() {
		mVivServiceClient.removeAuthToken();
		mLocal.clearUser();
		mFavoriteShips.clear();
		sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
		mUser = null;
		sendBroadcast(new Intent(ACTION_USER_CHANGED));
		mShells = -1;
		sendBroadcast(new Intent(ACTION_SHELL_CHANGED));
		mVivServiceClient = new VivServiceClient(this, mSharedPreferences);
	}

	public boolean isFavoriteShip(String shipId) {
		return mFavoriteShips.containsKey(shipId);
	}

	public Ship getCachedFavoriteShip(String shipId) {
		return mFavoriteShips.get(shipId);
	}

	/**
	 * Reads mUser.Id, so a user must already be loaded. The map is cleared only after both service
	 * calls return, so an exception leaves the old favorites in place.
	 */
	public synchronized void addFavorite(Ship ship, boolean notify) throws IOException, VivServiceException {
		mVivServiceClient.addFavoriteShip(mUser.Id, ship.ShipId, notify, new Date());
		Ship[] shipArray = mVivServiceClient.getFavoriteShips();
		mFavoriteShips.clear();
		if (shipArray != null) {
			for (Ship s : shipArray) {
				mFavoriteShips.put(s.ShipId, s);
			}
		}
		sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
	}

	public synchronized void removeFavorite(Ship ship) throws IOException, VivServiceException {
		mVivServiceClient.removeFavoriteShip(ship.ShipId);
		Ship[] shipArray = mVivServiceClient.getFavoriteShips();
		mFavoriteShips.clear();
		if (shipArray != null) {
			for (Ship s : shipArray) {
				mFavoriteShips.put(s.ShipId, s);
			}
		}
		sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
	}

	/**
	 * Favorites are cleared first. If a later service call throws, the map stays empty even though
	 * the user, and possibly the shells, were already updated and broadcast.
	 */
	public synchronized void getUserData() throws VivServiceException, IOException {
		mFavoriteShips.clear();

		mUser = mVivServiceClient.getUser();
		mLocal.persistUser(mUser);

		sendBroadcast(new Intent(ACTION_USER_CHANGED));
		mShells = mVivServiceClient.getShells();
		sendBroadcast(new Intent(ACTION_SHELL_CHANGED));

		Ship[] shipArray = mVivServiceClient.getFavoriteShips();
		if (shipArray != null) {
			for (Ship s : shipArray) {
				mFavoriteShips.put(s.ShipId, s);
			}
		}
		sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
	}

	public void updateShellCount() throws VivServiceException, IOException {
		mShells = mVivServiceClient.getShells();
		sendBroadcast(new Intent(ACTION_SHELL_CHANGED));
	}

	public void setCachedShip(Ship ship) {
		mCachedShips.put(ship.ShipId, ship);
	}

	public Ship getCachedShip(String internalId) {
		return mCachedShips.get(internalId);
	}

	/**
	 * Caches the result for getHelpinfo, which returns null until this call succeeds.
	 */
	public Help loadHelpInfo() throws VivServiceException, IOException {
		mHelpInfo = mVivServiceClient.getHelp();
		return mHelpInfo;
	}

	public int getPreviousCallId() {
		return mPreviousCallId;
	}

	/**
	 * The phone-state receiver keeps its own copy of the number, so both are set together.
	 */
	public void setCurrentCallNumber(String phoneNumber) {
		mCurrentCallNumber = phoneNumber;
		mPhoneStateReceiver.mCurrentCallNumber = phoneNumber;
	}

	/**
	 * The default call-log sort puts the newest call first. Its _ID becomes the previous call id
	 * here and in the receiver. An empty or unavailable log leaves both values unchanged.
	 */
	public void updatePreviousCallLogId() {
		final Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);

		if ((cursor != null) && (cursor.moveToFirst())) {
			int idColumnIdx = cursor.getColumnIndex(CallLog.Calls._ID);
			mPreviousCallId = cursor.getInt(idColumnIdx);
			mPhoneStateReceiver.mLastCallId = mPreviousCallId;
			Log.i(TAG, "Previous Call:" + mPreviousCallId);
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Fire and forget: the Boolean result is never read, and failures are only logged. The
	 * activity is tagged "CallOwner" with the number and duration, and the two middle fields are
	 * left empty.
	 */
	public void sendCallDurationUserActivity(final String phoneNumber, final String duration) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					getServiceClient().addUserActivities(new Date(), "CallOwner", phoneNumber, "", "", duration);
					return true;
				} catch (VivServiceException e) {
					Log.e(TAG, "error:" + e);
				} catch (IOException e) {
					Log.e(TAG, "error:" + e);
				}

				return false;
			}
		}.execute();
	}

	/**
	 * The bind runs in the background. A failure is logged and not retried here.
	 */
	private void bindBaiduPushId(final String baiduUserId) {
		Log.i(TAG, "bindBaiduPushId:" + baiduUserId);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return mVivServiceClient.bindBaiduPushId(baiduUserId);
				} catch (VivServiceException e) {
					Log.e(TAG, "error:" + e);
				} catch (IOException e) {
					Log.e(TAG, "error:" + e);
				}

				return false;
			}
		}.execute();
	}
}
