/*
 * Shows a paged list of ships that match the search criteria passed in the fragment arguments.
 * loadSearchResults fetches one page at a time on a background task, appends it to resultShips,
 * and rebuilds filteredShip from the capacity spinner's current row. The adapter reads only
 * filteredShip, plus one trailing load-more row whose drawing requests the next page. The
 * isLoading, isDone and pageNumber fields carry the paging state between calls. Tapping a ship
 * opens its details after a one-time cost prompt, and each row's phone button offers to call one
 * of the ship's owners.
 */
package com.dordarix.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivPages;
import com.dordarix.app.VivPrefs;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.activity.ShipDetailsActivity;
import com.dordarix.app.model.Ship;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SearchResultFragment extends Fragment implements
		AdapterView.OnItemSelectedListener {
	private static final String TAG = "SearchResultFragment";

	public static final String INTENT_KEY_NAME = "name";
	public static final String INTENT_KEY_LOAD_TYPE = "load_type";
	public static final String INTENT_KEY_HOME_PORT = "home_port";
	public static final String INTENT_KEY_MIN_CAPACITY = "min_capacity";
	public static final String INTENT_KEY_MAX_CAPACITY = "max_capacity";

	/**
	 * Formats LastCallTime for the row labels; only getView uses it.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Every ship received so far, across all pages, in arrival order; it is never filtered.
	 */
	private List<Ship> resultShips;
	private ListView resultListView;
	private Spinner capacitySpinner;
	private Spinner orderbySpinner;
	private ProgressBar progressBar;
	private ShipListAdapter shipListAdapter;

	/**
	 * Blocks a second request while one is in flight; onPostExecute clears it whether or not the
	 * request succeeded.
	 */
	private boolean isLoading = false;
	/**
	 * Set once a page comes back empty; from then on the adapter drops the load-more row, so no
	 * further pages are requested.
	 */
	private boolean isDone = false;
	/**
	 * Zero-based page to request next; it advances only after a successful page, so a failed page
	 * is retried with the same number.
	 */
	private int pageNumber = 0;

	/**
	 * Inclusive [min, max] capacity bounds indexed by the capacity spinner position, so the row
	 * order must match the capacity_spinner array. Row 0 accepts every ship whose capacity is at
	 * least -1. Because both ends are inclusive, a ship of capacity 500 passes both {0, 500} and
	 * {500, 800}.
	 */
	private static int[][] CAPACITY_LIST = { { -1, Integer.MAX_VALUE },
			{ 0, 500 }, { 500, 800 }, { 800, 1500 }, { 1500, 2000 },
			{ 2000, 3000 }, { 3000, 5000 }, { 5000, Integer.MAX_VALUE } };
	/**
	 * Index into CAPACITY_LIST; it stays 0 until the spinner reports a selection.
	 */
	private int selectedCapacity = 0;
	/**
	 * Subset of resultShips shown by the adapter; each filter pass replaces it with a new list
	 * rather than editing it.
	 */
	private List<Ship> filteredShip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search_result,
				container, false);
		resultListView = (ListView) rootView.findViewById(R.id.result_list);
		capacitySpinner = (Spinner) rootView
				.findViewById(R.id.capacity_spinner);
		orderbySpinner = (Spinner) rootView.findViewById(R.id.orderby_spinner);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		// 隐藏 orderby 选项
		orderbySpinner.setVisibility(View.INVISIBLE);

		// Both lists must exist before the adapter is attached, because getCount reads
		// filteredShip.
		resultShips = new ArrayList<Ship>();
		filteredShip = new ArrayList<Ship>();
		shipListAdapter = new ShipListAdapter(inflater);
		resultListView.setAdapter(shipListAdapter);
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 底部的“加载更多”行没有对应的船
				if (position >= filteredShip.size()) {
					return;
				}
				Ship ship = (Ship) shipListAdapter.getItem(position);
				showShipDetails(ship);
			}
		});
		// The same capacity_spinner array supplies the labels whose positions index CAPACITY_LIST.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.capacity_spinner,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		capacitySpinner.setAdapter(adapter);
		capacitySpinner.setOnItemSelectedListener(this);

		// Starts page 0 as soon as the view exists; the load-more row requests the later pages.
		loadSearchResults();

		return rootView;
	}

	/**
	 * Fetches the next page for the argument criteria. It returns at once if a request is already
	 * running, which matters because getView calls it every time the footer row is drawn.
	 */
	private void loadSearchResults() {
		if (isLoading) {
			return;
		}

		isLoading = true;

		// The full progress bar is shown only for the first page; later pages rely on the footer
		// row.
		if (pageNumber == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}

		final String name = getArguments().getString(INTENT_KEY_NAME);
		final String loadType = getArguments().getString(INTENT_KEY_LOAD_TYPE);
		final String homePort = getArguments().getString(INTENT_KEY_HOME_PORT);
		// A missing bound reads as -1, and any negative bound is passed to queryShips as null. For
		// example, min 5000 and max -1 become 5000 and null.
		final int minCapacity = getArguments().getInt(INTENT_KEY_MIN_CAPACITY,
				-1);
		final int maxCapacity = getArguments().getInt(INTENT_KEY_MAX_CAPACITY,
				-1);

		final Activity activity = getActivity();
		new AsyncTask<Void, Void, Boolean>() {
			// Set only in doInBackground; onPostExecute reads it only when the result is true,
			// which means the query returned without throwing.
			private Ship[] ships;

			@Override
			protected Boolean doInBackground(Void... arg0) {
				final VivApplication app = (VivApplication) activity.getApplication();

				try {
					ships = app.getServiceClient()
							.queryShips(name, name, loadType, homePort,
									minCapacity >= 0 ? Integer.valueOf(minCapacity) : null,
									maxCapacity >= 0 ? Integer.valueOf(maxCapacity) : null,
									pageNumber);
					// An empty page still counts as success; onPostExecute then marks paging as
					// done.
					if (ships.length == 0) {
						return true;
					}

					// Each received ship is handed to setCachedShip before the result is reported.
					for (Ship s : ships) {
						app.setCachedShip(s);
					}

					// After a non-empty page, the shell count refresh runs in its own task; its
					// errors are only printed and do not change this page's result.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							try {
								app.updateShellCount();
							} catch (VivServiceException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return null;
						}
					}.execute();

					return true;
				} catch (final VivServiceException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg;
							switch (e.getCode()) {
							case VivServiceException.INVALID_ARGUMENT:
								msg = "搜索条件不足";
								break;
							default:
								msg = e.getMessage();
							}
							Toast.makeText(activity, msg, Toast.LENGTH_LONG)
									.show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "网络异常，请重试",
									Toast.LENGTH_LONG).show();
						}
					});
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean succeed) {
				// Hidden after every request, whether it succeeded or not.
				progressBar.setVisibility(View.INVISIBLE);

				// What the adapter reads changes only here, on the UI thread, before it is told.
				if (succeed) {
					// For example, if pages 0 and 1 return 20 ships each and page 2 returns none,
					// isDone becomes true, pageNumber ends at 3 and the footer row disappears.
					isDone = ships.length == 0;
					Collections.addAll(resultShips, ships);
					// Refiltering uses the spinner's current row, so new ships outside the chosen
					// range are kept in resultShips but not shown.
					filterBySelectedCapacity();
					pageNumber++;
					shipListAdapter.notifyDataSetChanged();
				}

				// Cleared on both outcomes, so a later footer draw can retry or continue.
				isLoading = false;
			}
		}.execute();
	}

	/**
	 * Records the cost hint as seen before the dialog shows, so Yes reaches showShipDetails with
	 * the flag already set and opens the details. Cancel also leaves the flag set, so later taps
	 * open details without asking.
	 */
	private void showDetailsCostAlert(final Ship ship) {
		final VivApplication app = (VivApplication) getActivity()
				.getApplication();
		SharedPreferences prefs = app.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VivPrefs.PREFS_DETAILS_COST_HINT, true);
		editor.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("查看船舶详情将话费1个贝壳")
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showShipDetails(ship);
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
	 * Sends the first details request through the cost prompt; once the flag is stored, it starts
	 * ShipDetailsActivity with the ship id.
	 */
	private void showShipDetails(Ship ship) {
		VivApplication app = (VivApplication) getActivity().getApplication();
		SharedPreferences prefs = app.getPrefs();
		if (!prefs.getBoolean(VivPrefs.PREFS_DETAILS_COST_HINT, false)) {
			showDetailsCostAlert(ship);
		} else {
			Intent intent = new Intent(getActivity(), ShipDetailsActivity.class);
			intent.putExtra(ShipDetailsFragment.INTENT_KEY_SHIP_ID, ship.ShipId);
			startActivity(intent);
		}
	}

	/**
	 * Records the spinner row and refilters the ships already loaded; no new request is made and
	 * pageNumber is unchanged.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		selectedCapacity = pos;
		filterBySelectedCapacity();
		shipListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		return;
	}

	/**
	 * Rebuilds filteredShip from all of resultShips. Example: with row 2 {500, 800} and capacities
	 * 450, 500, 800 and 900, the ships of 500 and 800 are kept.
	 */
	private void filterBySelectedCapacity() {
		int minCap = CAPACITY_LIST[selectedCapacity][0];
		int maxCap = CAPACITY_LIST[selectedCapacity][1];

		filteredShip = new ArrayList<Ship>();
		for (Ship s : resultShips) {
			if (s.Capacity >= minCap && s.Capacity <= maxCap) {
				filteredShip.add(s);
			}
		}
	}

	/**
	 * Rows are the filtered ships followed, while more pages may exist, by one load-more row at
	 * index filteredShip.size().
	 */
	private class ShipListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ShipListAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			// With 3 filtered ships and paging not done this returns 4, the last row being the
			// footer; once done it returns 3. With no filtered ships it returns 0, so no footer is
			// drawn and no further page is requested from here.
			return isDone ? filteredShip.size()
					: (filteredShip.size() > 0 ? filteredShip.size() + 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Valid only for positions below filteredShip.size(); the footer position has no item.
			return filteredShip.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; the click handler works from position instead.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the footer layout and the ship-row layout from being recycled
			// into each other, so convertView below matches the type of its position.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == filteredShip.size() ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Drawing the footer triggers the next page; loadSearchResults ignores the call while
			// a request is running.
			if (position == filteredShip.size()) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.search_ship_load_more, parent, false);
				}
				loadSearchResults();
				return convertView;
			}

			// A new ship row gets a ViewHolder in its tag; recycled rows reuse it and skip the
			// findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_ship_item,
						parent, false);
				ViewHolder h = new ViewHolder();
				h.nameTextView = (TextView) convertView
						.findViewById(R.id.name_text);
				h.updateTimeTextView = (TextView) convertView
						.findViewById(R.id.update_time_text);
				h.capacityTextView = (TextView) convertView
						.findViewById(R.id.capacity_text);
				h.phoneCallButton = (ImageView) convertView
						.findViewById(R.id.phone_call_button);
				convertView.setTag(h);
			}
			ViewHolder h = (ViewHolder) convertView.getTag();

			final Ship ship = (Ship) getItem(position);
			h.nameTextView.setText(ship.Name);
			// A ship with no LastCallTime gets an empty label, which clears any text left by a
			// recycled row.
			if (ship.LastCallTime != null)
				h.updateTimeTextView.setText(dateFormat
						.format(ship.LastCallTime) + "更新");
			else
				h.updateTimeTextView.setText("");
			// The %.0f format rounds the capacity to a whole number for display.
			h.capacityTextView.setText(String.format("%.0f", ship.Capacity));

			// A new listener is set on every bind, so a recycled row calls the owner of the ship
			// it now shows.
			h.phoneCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					callOwner(ship);
				}
			});

			return convertView;
		}
	}

	/**
	 * Does nothing when the ship has no owners. Otherwise it lists each owner as name and phone
	 * number, and the picked index i maps to the same entry in ShipOwners.
	 */
	private void callOwner(final Ship ship) {
		if (ship.ShipOwners.length > 0) {
			String[] titles = new String[ship.ShipOwners.length];
			for (int i = 0; i < ship.ShipOwners.length; ++i) {
				titles[i] = ship.ShipOwners[i].ShipOwnerName + ": "
						+ ship.ShipOwners[i].ShipOwnerPhoneNumber;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("拨打")
					.setItems(titles, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {

							final Activity activity = getActivity();
							// Logs the call click to the service in the background; the outcome is
							// only logged and does not hold up the call.
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									VivApplication app = (VivApplication) activity.getApplication();
									try {
										app.getServiceClient().addUserActivities(
												new Date(),
												"Click",
												"CallOwner",
												VivPages.SEARCH_RESULT,
												"1",
												null);
										return true;
									} catch (VivServiceException ex) {
										Log.e(TAG, "error:" + ex);
									} catch (IOException ex) {
										Log.e(TAG, "error:" + ex);
									}

									return false;
								}
							}.execute();

							// Starts the call at once, without waiting for the logging task.
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri
									.parse("tel:"
											+ ship.ShipOwners[i].ShipOwnerPhoneNumber));
							SearchResultFragment.this.startActivity(intent);
						}
					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Caches the views of one ship row; stored as the row's tag.
	 */
	class ViewHolder {
		TextView nameTextView;
		TextView updateTimeTextView;
		TextView capacityTextView;
		ImageView phoneCallButton;
	}
}
