/*
 * Lets the user change their password using three fields: old, new and confirmation. The input is
 * checked on the UI thread first. The service client call then runs in an AsyncTask. Server errors
 * show their own message, network errors show a generic retry toast, and success shows a
 * confirmation and clears all three fields.
 */
package com.dordarix.app.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivServiceException;

import java.io.IOException;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ChangePasswordFragment";
	
	private EditText oldPasswordEditText;
	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;
	private Button changeButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
		
		oldPasswordEditText = (EditText) rootView.findViewById(R.id.old_password);
		newPasswordEditText = (EditText) rootView.findViewById(R.id.new_password);
		confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirm_password);
		changeButton = (Button) rootView.findViewById(R.id.change_button);
		changeButton.setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.change_button:
			changePassword();
			break;
		}
	}
	
	private void changePassword() {
		final String oldPwd = oldPasswordEditText.getText().toString();
		final String newPwd = newPasswordEditText.getText().toString();
		String confirmPwd = confirmPasswordEditText.getText().toString();
		// Any blank field stops here with an empty-password toast, and no request is sent.
		if (oldPwd == null || newPwd == null || confirmPwd == null || oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
			Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_LONG).show();
		} else if (!newPwd.equals(confirmPwd)) {
			Toast.makeText(getActivity(), "2次密码输入不一致", Toast.LENGTH_LONG).show();
		} else {
			// The activity is captured so the background and post-execute code can reach the
			// application and show toasts without calling getActivity again.
			final Activity activity = getActivity();
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					VivApplication app = (VivApplication) activity.getApplication();
					try {
						// oldPwd and newPwd are final copies taken before the task starts, so
						// later edits to the fields do not change what is sent.
						app.getServiceClient().changePassword(oldPwd, newPwd);
						return true;
					} catch (final VivServiceException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					} catch (IOException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "网络异常，请重试", Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Returned after either failure; onPostExecute then keeps the entered text so
					// the user can correct it and retry.
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean succeed) {
					// The fields are cleared only on success, so the form does not keep any
					// password after it has been accepted.
					if (succeed) {
						Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
						ChangePasswordFragment.this.oldPasswordEditText.setText("");
						ChangePasswordFragment.this.newPasswordEditText.setText("");
						ChangePasswordFragment.this.confirmPasswordEditText.setText("");
					}
				}
				
			}.execute();
		}
	}
	
}
