/*
 * Shows the signed-in user's display name and shell count, both read from the application object,
 * and turns taps on its buttons into navigation or logout. onCreateView binds the views, paints
 * the cached values once, and registers a receiver whose onReceive sends each broadcast action to
 * displayUserInfo or displayShellCount. getUser and getShells fetch fresh data from the service
 * client on a background thread, then repaint on the UI thread. The receiver must be unregistered
 * in onDestroyView, and the display methods need the view fields that onCreateView sets.
 */
package com.dordarix.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.activity.AboutUsActivity;
import com.dordarix.app.activity.ChangePasswordActivity;
import com.dordarix.app.activity.ContactUsActivity;
import com.dordarix.app.activity.LoginActivity;
import com.dordarix.app.model.User;

import java.io.IOException;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "SettingsFragment";

	private TextView nameTextView;
	private TextView shellTextView;
	private Button changePasswordButton;
	private Button switchUserButton;
	private Button helpButton;
	private Button contactUsButton;
	private Button aboutUsButton;
	private ImageView avatarImageView;

	/**
	 * Held in a field so onDestroyView can unregister the same instance that onCreateView
	 * registered.
	 */
	private BroadcastReceiver mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);

		nameTextView = (TextView) rootView.findViewById(R.id.name_text);
		shellTextView = (TextView) rootView.findViewById(R.id.shell_text);
		changePasswordButton = (Button) rootView
				.findViewById(R.id.change_password_button);
		switchUserButton = (Button) rootView
				.findViewById(R.id.switch_user_button);
		helpButton = (Button) rootView.findViewById(R.id.help_button);
		contactUsButton = (Button) rootView.findViewById(R.id.contact_us_button);
		aboutUsButton = (Button) rootView.findViewById(R.id.about_us_button);

		// One listener serves every button; onClick tells them apart by view id.
		changePasswordButton.setOnClickListener(this);
		switchUserButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		contactUsButton.setOnClickListener(this);
		aboutUsButton.setOnClickListener(this);

		// Paints the cached values at once, so the screen is filled before any broadcast arrives.
		displayUserInfo();
		displayShellCount();

		// Refresh the display when the user or the shell count changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(VivApplication.ACTION_USER_CHANGED);
		filter.addAction(VivApplication.ACTION_SHELL_CHANGED);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Actions are matched ignoring case; any other action is ignored.
				if (intent.getAction().equalsIgnoreCase(
						VivApplication.ACTION_SHELL_CHANGED)) {
					displayShellCount();
				} else if (intent.getAction().equalsIgnoreCase(
						VivApplication.ACTION_USER_CHANGED)) {
					displayUserInfo();
				}
			}
		};
		// The receiver is registered on the hosting activity here and unregistered in onDestroyView,
		// so these two calls must stay paired across each view's lifetime.
		getActivity().registerReceiver(mReceiver, filter);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mReceiver);
	}

	private void reload() {
		Log.i(TAG, "reload");
		getUser();
		getShells();
	}

	private void displayUserInfo() {
		// The current user is read from the application object, not kept in this fragment.
		VivApplication app = (VivApplication) getActivity().getApplication();
		User u = app.getCurrentUser();
		// With no signed-in user the name text keeps whatever it already showed.
		if (u != null) {
			nameTextView.setText(u.DisplayName);
		}
	}

	private void displayShellCount() {
		VivApplication app = (VivApplication) getActivity().getApplication();
		int shells = app.getShellCount();
		// A negative count is treated as unknown and clears the text, while zero is still
		// formatted as a count: 0 is shown through the format string, -1 shows "".
		if (shells >= 0) {
			shellTextView.setText(getString(R.string.settings_shell_count,
					app.getShellCount()));
		} else {
			shellTextView.setText("");
		}
	}

	private void getUser() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				VivApplication app = (VivApplication) getActivity()
						.getApplication();
				try {
					// The returned value is not used here; success only means no exception was
					// thrown, and onPostExecute then re-reads the user from the application.
					app.getServiceClient().getUser();
					return true;
				} catch (final VivServiceException e) {
					// doInBackground runs off the UI thread, so the toast is posted to it; an
					// IOException is only printed and yields false.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean succeed) {
				if (succeed) {
					displayUserInfo();
				}
			}
		}.execute();
	}

	private void getShells() {
		// A null result signals failure and clears the text, and any returned Integer, negative
		// included, is formatted as it is.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				VivApplication app = (VivApplication) getActivity()
						.getApplication();
				try {
					return app.getServiceClient().getShells();
				} catch (VivServiceException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Integer shells) {
				if (shells != null) {
					shellTextView.setText(getString(R.string.settings_shell_count, shells));
				}
				else {
					shellTextView.setText("");
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_password_button:
			Intent intent = new Intent(getActivity(),
					ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.switch_user_button:
			VivApplication app = (VivApplication) getActivity()
					.getApplication();
			app.logout();
			// This reuses the intent variable declared in the first case, which Java scopes to the
			// whole switch block.
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;

		case R.id.contact_us_button:
			Intent contactUsIntent = new Intent(getActivity(), ContactUsActivity.class);
			startActivity(contactUsIntent);
			break;
		case R.id.about_us_button:
			Intent aboutUsIntent = new Intent(getActivity(), AboutUsActivity.class);
			startActivity(aboutUsIntent);
		}
	}
}
