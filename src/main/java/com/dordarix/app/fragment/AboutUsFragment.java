/*
 * Shows the app and company descriptions, plus the first phone and QQ entries, from a Help object
 * cached on the application. If that cache is empty, it loads the data in the background through
 * VivApplication.loadHelpInfo. It then reads the cache again and fills the views. Loading errors
 * appear as long toasts posted to the UI thread.
 */
package com.dordarix.app.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class AboutUsFragment extends Fragment {
	private static final String TAG = "AboutUsFragment";
	
	private TextView descriptionTextView;
	private TextView companyTextView;
	private TextView phoneTextView;
	private TextView qqTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
		
		descriptionTextView = (TextView) rootView.findViewById(R.id.description_text);
		companyTextView = (TextView) rootView.findViewById(R.id.company_text);
		phoneTextView = (TextView) rootView.findViewById(R.id.phone_text);
		qqTextView = (TextView) rootView.findViewById(R.id.qq_text);
		
		// Reusing the cached help info means returning to this page needs no new network call.
		VivApplication app = (VivApplication) getActivity().getApplication();
		if (app.getHelpinfo() != null) {
			displayHelpInfo(app.getHelpinfo());
		} else {
			loadHelpInfo();
		}
		
		return rootView;
	}

	private void displayHelpInfo(Help helpInfo) {
		descriptionTextView.setText(helpInfo.AppDescription);
		companyTextView.setText(helpInfo.CompanyDescription);
		// Only element 0 of each array is shown, and each one is inserted into its formatted
		// string resource.
		phoneTextView.setText(getString(R.string.about_phone, helpInfo.CompanyPhone[0]));
		qqTextView.setText(getString(R.string.about_qq, helpInfo.CompanyQQ[0]));
	}
	
	private void loadHelpInfo() {
		// The activity is captured up front, so the background code never calls getActivity, which
		// can return null once the fragment detaches.
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				VivApplication app = (VivApplication) activity.getApplication();
				try {
					app.loadHelpInfo();
					return true;
				} catch (final VivServiceException e) {
					// Toasts have to be shown on the UI thread, so they are posted from
					// doInBackground instead of shown directly.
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
				// Reached only after a caught failure; onPostExecute then leaves the views as they
				// are.
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean succeed) {
				// isAdded keeps the views from being touched if the fragment left its activity
				// while the load was running.
				if (succeed && isAdded()) {
					VivApplication app = (VivApplication) activity.getApplication();
					if (app.getHelpinfo() != null) {
						displayHelpInfo(app.getHelpinfo());
					}
				}
			}
		}.execute();
	}
}
