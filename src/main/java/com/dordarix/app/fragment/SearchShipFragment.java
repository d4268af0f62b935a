/*
 * Collects ship search criteria and launches SearchResultActivity with them as extras, keyed by
 * SearchResultFragment's constants. The capacity range is picked from a dialog and stored as an
 * index into CAPACITY_LIST, and the first search goes through a one-time cost prompt. The current
 * shell count is shown on creation and refreshed whenever an ACTION_SHELL_CHANGED broadcast
 * arrives. That broadcast comes through a receiver registered in onCreateView and unregistered in
 * onDestroyView.
 */
package com.dordarix.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivPrefs;
import com.dordarix.app.activity.SearchResultActivity;

public class SearchShipFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onCreateView; onDestroyView unregisters this same instance.
	 */
	private BroadcastReceiver mReceiver;

	private static final String TAG = "SearchShipFragment";

	private EditText nameEditText;
	private View capacityButton;
	private TextView capacityTextView;
	private EditText homeportEditText;
	private EditText loadtypeEditText;
	private ImageView searchButton;
	private TextView shellCountText;

	/**
	 * Index of the chosen capacity row, or -1 when none has been picked, in which case no bounds
	 * are sent.
	 */
	private int mPickedCapacity = -1;

	/**
	 * Capacity bounds indexed by the capacity dialog's position, where -1 means no bound on that
	 * side. Row 0 sends no bounds, and row 7 sends only a minimum of 5000; the result screen turns
	 * a negative bound into null for the query.
	 */
	private static int[][] CAPACITY_LIST = { { -1, -1 }, { 0, 500 },
			{ 500, 800 }, { 800, 1500 }, { 1500, 2000 }, { 2000, 3000 },
			{ 3000, 5000 }, { 5000, -1 } };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search_ship,
				container, false);
		nameEditText = (EditText) rootView.findViewById(R.id.search_edit_name);
		capacityButton = rootView.findViewById(R.id.search_capacity_button);
		capacityTextView = (TextView) rootView.findViewById(R.id.search_edit_capacity);
		homeportEditText = (EditText) rootView.findViewById(R.id.search_edit_homeport);
		loadtypeEditText = (EditText) rootView.findViewById(R.id.search_edit_loadtype);
		searchButton = (ImageView) rootView.findViewById(R.id.search_button);
		shellCountText = (TextView) rootView.findViewById(R.id.shell_text);

		capacityButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		
		// Shown once here; later changes arrive through the receiver below.
		displayShellCount();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(VivApplication.ACTION_SHELL_CHANGED);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter holds only this action, so this check only matters if some other
				// intent reaches the receiver.
				if (intent.getAction().equalsIgnoreCase(VivApplication.ACTION_SHELL_CHANGED)) {
					displayShellCount();
				}
			}
		};
		// Registered on the activity, so it must stay paired with the unregister in onDestroyView.
		this.getActivity().registerReceiver(mReceiver, filter);
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.getActivity().unregisterReceiver(mReceiver);
	}
	
	/**
	 * A negative shell count is shown as empty text instead of a number.
	 */
	private void displayShellCount() {
		VivApplication app = (VivApplication)getActivity().getApplication();
		int shells = app.getShellCount();
		if(shells >= 0)
			shellCountText.setText(String.valueOf(app.getShellCount()));
		else
			shellCountText.setText("");
	}

	@Override
	public void onClick(View view) {
		// Both clickable views share this listener and are told apart by their id.
		switch (view.getId()) {
		case R.id.search_button:
			makeSearch();
			break;
		case R.id.search_capacity_button:
			showCapacityDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the hint flag before the dialog shows, so Yes reenters makeSearch and goes straight
	 * to the search. Cancel also leaves the flag set, so the prompt appears only once.
	 */
	private void showSearchCostAlert() {
		VivApplication app = (VivApplication) getActivity().getApplication();
		SharedPreferences prefs = app.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VivPrefs.PREFS_SEARCH_COST_HINT, true);
		editor.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("搜索将花费2个贝壳")
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								makeSearch();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Text fields are sent as typed, including empty strings. Example: with no capacity picked
	 * both bounds stay -1, and picking row 3 sends 800 and 1500.
	 */
	private void makeSearch() {
		VivApplication app = (VivApplication) getActivity().getApplication();
		SharedPreferences prefs = app.getPrefs();
		if (!prefs.getBoolean(VivPrefs.PREFS_SEARCH_COST_HINT, false)) {
			showSearchCostAlert();
		} else {
			String name = nameEditText.getText().toString();
			String loadType = loadtypeEditText.getText().toString();
			String homePort = homeportEditText.getText().toString();
			int minCap = -1;
			int maxCap = -1;
			if (mPickedCapacity >= 0) {
				minCap = CAPACITY_LIST[mPickedCapacity][0];
				maxCap = CAPACITY_LIST[mPickedCapacity][1];
			}

			Intent intent = new Intent(getActivity(), SearchResultActivity.class);
			intent.putExtra(SearchResultFragment.INTENT_KEY_NAME, name);
			intent.putExtra(SearchResultFragment.INTENT_KEY_LOAD_TYPE, loadType);
			intent.putExtra(SearchResultFragment.INTENT_KEY_HOME_PORT, homePort);
			intent.putExtra(SearchResultFragment.INTENT_KEY_MIN_CAPACITY, minCap);
			intent.putExtra(SearchResultFragment.INTENT_KEY_MAX_CAPACITY, maxCap);

			startActivity(intent);
		}
	}

	/**
	 * Uses the same capacity_spinner array as the result screen's spinner, so its positions must
	 * stay aligned with CAPACITY_LIST here.
	 */
	private void showCapacityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("载重").setItems(R.array.capacity_spinner,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only the index is kept; the label is for display, and makeSearch looks
						// up the bounds.
						mPickedCapacity = i;
						capacityTextView.setText(getResources().getStringArray(R.array.capacity_spinner)[i]);
					}
				});
		builder.create().show();
	}
}
