/*
 * Registration screen that fills in the phone number from the device when one is available. On the
 * register button it registers with that phone number and then logs in with the same credentials,
 * all off the UI thread. On success it broadcasts a login-succeeded action and closes the host
 * activity; on service or network errors it shows a toast. The go-to-login link hands control back
 * to the host activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.activity.LoginActivity;

import java.io.IOException;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "RegisterFragment";

    private EditText phoneNumberEditText;
    private EditText verifyCodeEditText;
    private EditText passwordEditText;
    private Button sendVerifyCodeButton;
    private ImageView registerButton;
    private TextView gotoLoginButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        phoneNumberEditText = (EditText)rootView.findViewById(R.id.phone_num_input);
        verifyCodeEditText = (EditText)rootView.findViewById(R.id.verify_code_input);
        passwordEditText = (EditText)rootView.findViewById(R.id.password_input);
        sendVerifyCodeButton = (Button)rootView.findViewById(R.id.send_verify_code_button);
        registerButton = (ImageView)rootView.findViewById(R.id.register_button);
        gotoLoginButton = (TextView)rootView.findViewById(R.id.goto_login_button);
        sendVerifyCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        gotoLoginButton.setOnClickListener(this);
        setCurrentPhoneNumber();
        return rootView;
    }

    private void setCurrentPhoneNumber() {
        TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null or an empty string when the SIM does not expose the
        // number. In that case the field stays editable for manual entry.
        String number = tMgr.getLine1Number();
        Log.i(TAG, "Phone:" + number);
        if (number != null && number.length() > 0) {
            phoneNumberEditText.setText(number);
            // When the number is known, the field is locked, so the user registers with the
            // device's own number.
            phoneNumberEditText.setEnabled(false);
            phoneNumberEditText.setFocusable(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id, and ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.register_button:
                register();
                break;
            case R.id.goto_login_button:
                // Assumes the host is a LoginActivity; any other host would throw
                // ClassCastException here.
                LoginActivity activity = (LoginActivity)getActivity();
                activity.navigateToLogin();
                break;
        }
    }

    private void register() {
        final String username = phoneNumberEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        final String verifyCode = verifyCodeEditText.getText().toString();

        // Nothing is sent unless both fields are non-empty, and a failed check gives the user no
        // feedback.
        if (validateUsernamePassword(username, password)) {
            // The activity is captured once in a final local, so the background work and
            // onPostExecute both use the same instance.
            final Activity activity = getActivity();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    VivApplication app = (VivApplication)activity.getApplication();
                    try {
                        // The phone number is passed as each of the first three arguments of
                        // register.
                        boolean registerSucceed = app.getServiceClient().register(username,
                                username, username, password);
                        if (registerSucceed) {
                            // The task's result is the login outcome. If register returns false,
                            // the code falls through to return false and shows no toast.
                            return app.login(username, password);
                        }
                    } catch (final VivServiceException e) {
                        Log.e(TAG, "error:" + e);
                        // Toasts must be shown on the UI thread, so errors caught in
                        // doInBackground are posted through runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                            } catch (IOException e) {
                                                Log.e(TAG, "error:" + e);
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
                    // 注册成功
                    if (succeed) {
                        // 更新登陆
                        Intent intent = new Intent(VivApplication.ACTION_LOGIN_SUCCEED);
                        // The login action is broadcast before the activity closes, so any
                        // receivers hear of the new login.
                        activity.sendBroadcast(intent);
                        activity.finish();
                    }
                                }
            }.execute();
                            }
                    }

    /**
     * Checks only for null and empty, so whitespace passes: " " has length 1.
     */
    private boolean validateUsernamePassword(String username, String password) {
        return username != null && username.length() != 0
                && password != null && password.length() != 0;
    }
}
