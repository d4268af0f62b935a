/*
 * Lists every company phone number and QQ contact from cached Help data, loading that data in the
 * background when the application has none yet. Each phone number is a tappable span. Tapping it
 * opens a confirmation dialog, and confirming starts a direct call intent with a tel: URI. QQ
 * entries are plain text, one per line.
 */
package com.dordarix.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.model.Help;

import java.io.IOException;

public class ContactUsFragment extends Fragment {
	private static final String TAG = "ContactUsFragment";
	
	private TextView phoneTextView;
	private TextView qqTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
		
		phoneTextView = (TextView) rootView.findViewById(R.id.phone_text);
		qqTextView = (TextView) rootView.findViewById(R.id.qq_text);
		
		VivApplication app = (VivApplication) getActivity().getApplication();
		if (app.getHelpinfo() != null) {
			displayHelpInfo(app.getHelpinfo());
		} else {
			loadHelpInfo();
		}
		
		return rootView;
	}
	
	private void displayHelpInfo(Help helpInfo) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Each number gets its own span, and its handler captures that number; e.g. two numbers
		// give two lines, and each line calls its own number.
		for (final String phone : helpInfo.CompanyPhone) {
			ClickableSpan cs = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					callPhone(phone);
				}
			};
			
			SpannableString ss = new SpannableString(phone);
			// The span covers the whole number; EXCLUSIVE_EXCLUSIVE keeps the newline appended
			// after it out of the clickable range.
			ss.setSpan(cs, 0, phone.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			ssb.append(ss);
			ssb.append("\n"); 
		}
		phoneTextView.setText(ssb);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
		phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		StringBuilder sb = new StringBuilder();
		for (String qq : helpInfo.CompanyQQ) {
			sb.append(qq);
			sb.append("\n");
		}
		// Each entry is followed by a newline, so e.g. two entries give two lines plus a trailing
		// line break.
		qqTextView.setText(sb.toString());
	}
	
	private void loadHelpInfo() {
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				VivApplication app = (VivApplication) activity.getApplication();
				try {
					app.loadHelpInfo();
					return true;
				} catch (final VivServiceException e) {
					// Posted to the UI thread because toasts cannot be shown from doInBackground.
					activity.runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				} catch (final IOException e) {					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
				// Reached only after a caught failure, so onPostExecute draws nothing.
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean succeed) {
				// On success the task returns no data; the views are filled by reading again the
				// cache that app.loadHelpInfo populated.
				if (succeed) {
					VivApplication app = (VivApplication) activity.getApplication();
					if (app.getHelpinfo() != null) {
						displayHelpInfo(app.getHelpinfo());
					}
				}
			}
		}.execute();
	}
	
	/**
	 * ACTION_CALL dials at once without showing the dialer, so the dialog asks the user to confirm
	 * first; cancelling only closes the dialog.
	 */
	private void callPhone(final String phone) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("拨打:" + phone)
			.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { 
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + phone));
					startActivity(intent);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
	    builder.create().show();
	}

}
