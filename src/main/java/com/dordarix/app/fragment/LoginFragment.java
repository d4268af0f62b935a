/*
 * Collects a phone number and password and logs in through VivApplication.login in a background
 * task. On success it broadcasts ACTION_LOGIN_SUCCEED and finishes the hosting activity. While the
 * request runs, the login button is swapped for a progress spinner, and the two are swapped back
 * when it ends. If the device reports its own line number, the phone field is filled in and
 * locked. The register link asks the hosting LoginActivity to switch screens, so this fragment
 * must live in a LoginActivity.
 */
package com.dordarix.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.activity.LoginActivity;

import java.io.IOException;

public class LoginFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "LoginFragment";

	private EditText phoneNumberEditText;
	private EditText passwordEditText;
	private ImageView loginButton;
	private TextView resetPasswordButton;
	private TextView gotoRegisterButton;
	private ProgressBar loadingProgress;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        
        phoneNumberEditText = (EditText) rootView.findViewById(R.id.phone_num_input);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_input);
        loginButton = (ImageView) rootView.findViewById(R.id.login_button);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading);
        resetPasswordButton = (TextView) rootView.findViewById(R.id.reset_password_button);
        gotoRegisterButton = (TextView) rootView.findViewById(R.id.goto_register_button);
        
        loginButton.setOnClickListener(this);
        resetPasswordButton.setOnClickListener(this); 
        gotoRegisterButton.setOnClickListener(this);
        
		setCurrentPhoneNumber();
       
        return rootView;
    }
	
	/**
	 * getLine1Number can return null or an empty string; in that case the field stays editable for
	 * manual entry.
	 */
	private void setCurrentPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String number = tMgr.getLine1Number();
		Log.i(TAG, "Phone:" + number);
		if (number != null && number.length() > 0) {
			phoneNumberEditText.setText(number);
			// Disabling the field and making it unfocusable together stop the user from changing a
			// number read from the device.
			phoneNumberEditText.setEnabled(false);
			phoneNumberEditText.setFocusable(false);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_button:
			login();
			break;
		case R.id.goto_register_button:
			// This cast ties the fragment to a LoginActivity host; any other host would throw
			// ClassCastException here.
			LoginActivity activity = (LoginActivity) getActivity();
			activity.navigateToRegister();
			break;
		}
	}
	
	private void login() {
		final String username = phoneNumberEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		// Blank input skips the request and falls through to the error toast at the end of this
		// method.
		if (validateUsernamePassword(username, password)) {
			// show loading...
			loadingProgress.setVisibility(View.VISIBLE);
			// Hiding the button during the request also blocks a second tap from starting a
			// parallel login.
			loginButton.setVisibility(View.INVISIBLE);
			final Activity activity = getActivity();
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					VivApplication app = (VivApplication) activity.getApplication();
					try {
						// The boolean from app.login is passed straight through, so a false result
						// with no exception is a failed login that shows no toast.
						return app.login(username, password);
					} catch (final VivServiceException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					} catch (IOException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "网络异常，请重试", Toast.LENGTH_LONG).show();
							}
						});
					}
					
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean succeed) {
					// dismiss loading
					loadingProgress.setVisibility(View.INVISIBLE);
					// The spinner and button are restored on every outcome, so the user can retry
					// after a failure.
					loginButton.setVisibility(View.VISIBLE);
					
					if (succeed) {
						// Other receivers are told about the login through the broadcast; finish
						// then closes the login screen and returns to whatever started it.
						Intent intent = new Intent(VivApplication.ACTION_LOGIN_SUCCEED);
						activity.sendBroadcast(intent);
						
						activity.finish();
					}
				}
			}.execute();
		} else {
			Toast.makeText(getActivity(), "用户名/密码不能为空", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True only when both strings are non-null and non-empty; input made only of whitespace still
	 * passes.
	 */
	private boolean validateUsernamePassword(String username, String password) {
		return !(username == null || username.length() == 0 || 
				password == null || password.length() == 0);
	}
}
