/*
 * Shows one ship, chosen by the ship_id argument, as a header above a list of its call logs sorted
 * newest first, and lets the user call an owner and toggle favorite and notification state.
 * onCreateView builds the header inside the list, draws a cached copy of the ship at once if there
 * is one, then starts loadShipDetails. When the fetch succeeds, onPostExecute redraws the header
 * and refills mCallLogs, the list the adapter reads. mShip is the ship last drawn, and the click
 * handlers act on it, so taps are ignored until one has been drawn. Favorite and notification
 * changes update the icons first, call the service in the background, and report the result by
 * toast.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivPages;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.activity.ShipDetailsActivity;
import com.dordarix.app.model.CallLog;
import com.dordarix.app.model.Ship;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ShipDetailsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Key of the arguments bundle entry that holds the id of the ship to show.
	 */
	public static final String INTENT_KEY_SHIP_ID = "ship_id";

	private static final String TAG = "ShipDetailsFragment";

	/**
	 * These shared formatters are used only from displayShipInfo and getView, both of which run on
	 * the UI thread. The header date uses dashes and the call log rows use dots.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final DateFormat calllogDateFormat = new SimpleDateFormat(
			"yyyy.MM.dd");

	private TextView createdTimeText;
	private TextView capacityText;
	private TextView netWeightText;
	private ImageView notificationButton;
	private View favoriteButton;
	private ImageView favoriteButtonIcon;

	private TextView holdHeightText;
	private TextView holdWidthText;

	private TextView lengthText;
	private TextView draughtText;

	private TextView shipOwnerText1;
	private TextView shipOwnerText2;

	private TextView shipOwnerPhoneText1;
	private TextView shipOwnerPhoneText2;

	private ImageView callOwnerButton;

	private TextView shipNotesText;

	private ListView activityList;

	/**
	 * Backing list for CallLogAdapter; it is replaced only in onPostExecute on the UI thread,
	 * followed by notifyDataSetChanged.
	 */
	private List<CallLog> mCallLogs;
	private Ship mShip;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible to the UI thread.
	 */
	private Ship mDetailedShip;

	private CallLogAdapter callLogAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ship_details,
				container, false);

		activityList = (ListView) rootView.findViewById(R.id.activity_list);
		// Inflated with the list as parent so it gets list layout params, but not attached;
		// addHeaderView attaches it below.
		View detailsView = inflater.inflate(R.layout.ship_details,
				activityList, false);

		createdTimeText = (TextView) detailsView
				.findViewById(R.id.create_time_text);
		capacityText = (TextView) detailsView
				.findViewById(R.id.capacity_text);
		netWeightText = (TextView) detailsView
				.findViewById(R.id.net_weight_text);
		notificationButton = (ImageView) detailsView
				.findViewById(R.id.notification_button);
		favoriteButton = detailsView.findViewById(R.id.favorite_button);
		favoriteButtonIcon = (ImageView) detailsView
				.findViewById(R.id.favorite_button_icon);
		holdHeightText = (TextView) detailsView.findViewById(R.id.hold_height_text);
		holdWidthText = (TextView) detailsView.findViewById(R.id.hold_width_text);
		lengthText = (TextView) detailsView.findViewById(R.id.length_text);
		draughtText = (TextView) detailsView.findViewById(R.id.draught_text);

		favoriteButton.setOnClickListener(this);
		notificationButton.setOnClickListener(this);

		shipOwnerText1 = (TextView) detailsView.findViewById(R.id.ship_owner_text1);
		shipOwnerPhoneText1 = (TextView) detailsView.findViewById(R.id.ship_owner_phone_text1);
		shipOwnerText2 = (TextView) detailsView.findViewById(R.id.ship_owner_text2);
		shipOwnerPhoneText2 = (TextView) detailsView.findViewById(R.id.ship_owner_phone_text2);
		callOwnerButton = (ImageView) detailsView.findViewById(R.id.call_owner_button);
		shipNotesText = (TextView) detailsView.findViewById(R.id.ship_notes_text);

		// The ship details scroll together with the call log list
		activityList.addHeaderView(detailsView);

		mCallLogs = new ArrayList<CallLog>();

		// Requires arguments carrying the ship id; without a bundle this throws.
		String shipId = getArguments().getString(INTENT_KEY_SHIP_ID);

		VivApplication app = (VivApplication) getActivity().getApplication();
		// A cached ship is drawn at once so the header isn't blank during the fetch; otherwise
		// mShip stays null and taps are ignored until the load finishes.
		Ship ship = app.getCachedShip(shipId);
		if (ship != null) {
			displayShipInfo(ship);
		}

		callLogAdapter = new CallLogAdapter(inflater);
		activityList.setAdapter(callLogAdapter);

		loadShipDetails(shipId);

		return rootView;
	}

	private void displayShipInfo(Ship ship) {
		mShip = ship;
		// The host must be a ShipDetailsActivity, or this cast throws.
		ShipDetailsActivity activity = (ShipDetailsActivity) getActivity();
		activity.setTitle(ship.Name);

		createdTimeText.setText(getString(R.string.ship_details_created_time,
				dateFormat.format(ship.CreatedTime)));
		// Capacity and net weight are truncated to int, so 12.9 is shown as 12; both use the same
		// format string.
		capacityText.setText(getString(R.string.ship_details_capacity_value,
				(int)ship.Capacity));
		netWeightText.setText(getString(R.string.ship_details_capacity_value,
				(int)ship.NetWeight));
		holdWidthText.setText(String.valueOf(ship.HoldWidth));
		holdHeightText.setText(String.valueOf(ship.HoldHeight));
		lengthText.setText(String.valueOf(ship.Length));
		draughtText.setText(String.valueOf(ship.Draught));

		VivApplication app = (VivApplication) getActivity().getApplication();
		// The favorite state comes from the application's cache. The notification switch is set
		// only for favorites, so a non-favorite leaves the switch image as it was.
		Ship favoriteShip = app.getCachedFavoriteShip(ship.ShipId);
		if (favoriteShip != null) {
			favoriteButtonIcon.setImageResource(R.drawable.detail_star_selected);
			if (favoriteShip.NotificationRegistered) {
				notificationButton.setImageResource(R.drawable.switch_on);
			} else {
				notificationButton.setImageResource(R.drawable.switch_off);
			}
		} else {
			favoriteButtonIcon.setImageResource(R.drawable.detail_star_default);
		}

		// Only the first two owners are shown, and with fewer the unused owner fields keep their
		// earlier text.
		if(ship.ShipOwners.length > 0)
		{
			shipOwnerText1.setText(ship.ShipOwners[0].ShipOwnerName);
			shipOwnerPhoneText1.setText(ship.ShipOwners[0].ShipOwnerPhoneNumber);
		}

		if(ship.ShipOwners.length > 1)
		{
			shipOwnerText2.setText(ship.ShipOwners[1].ShipOwnerName);
			shipOwnerPhoneText2.setText(ship.ShipOwners[1].ShipOwnerPhoneNumber);
		}

		callOwnerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads mShip when the tap happens, so the call goes to the ship drawn most
				// recently.
				callOwner(mShip);
			}
		});
		shipNotesText.setText(ship.Notes);
	}

	private void callOwner(final Ship ship) {
		if(ship.ShipOwners.length > 0)
		{
			// Labels are built in owner order, so the index the dialog reports picks the same
			// owner's number. A ship with no owners shows no dialog.
			String phones[] = new String[ship.ShipOwners.length];
			for(int i=0;i<ship.ShipOwners.length;i++)
			{
				phones[i] = ship.ShipOwners[i].ShipOwnerName + ": " + ship.ShipOwners[i].ShipOwnerPhoneNumber;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("拨打").setItems(phones, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// Record the call as a user activity
					final Activity activity = getActivity();
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							VivApplication app = (VivApplication) activity.getApplication();
							try {
								// The result is not awaited: failures are only logged, and the
								// call below starts at once.
								app.getServiceClient().addUserActivities(new Date(), "Click", "CallOwner", VivPages.SEARCH_RESULT, "1", null);
								return true;
							} catch (VivServiceException e) {
								Log.e(TAG, "error:" + e);
							} catch (IOException e) {
								Log.e(TAG, "error:" + e);
							}
							return false;
						}
					}.execute();

					// ACTION_CALL dials straight away rather than opening the dialer, so the app
					// needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + ship.ShipOwners[i].ShipOwnerPhoneNumber));
					startActivity(intent);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void loadShipDetails(final String shipId) {
		// Captured once on the UI thread, so the background work and the toasts use this activity
		// even if the fragment detaches.
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				final VivApplication app = (VivApplication) activity.getApplication();
				// The logs are sorted on the background thread. The adapter's list changes only
				// in onPostExecute, on the UI thread, where the adapter is told.
				try {
					mDetailedShip = app.getServiceClient().getShip(shipId);
					// Arrays.sort is stable, so logs with equal times keep their server order. A
					// null CreatedTime throws here and aborts the load.
					Arrays.sort(mDetailedShip.CallLogs, DATE_DESCENDING);

					// After a successful fetch, the application's shell count is refreshed in a
					// separate task whose failures are only printed and do not change this load's
					// result.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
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
							Toast.makeText(activity, e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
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
				// isAdded keeps a late result from touching views or resources after the fragment
				// has detached. On failure the cached display stays.
				if (succeed && isAdded()) {
					displayShipInfo(mDetailedShip);
					// The list is cleared first, so a repeated load replaces the logs instead of
					// appending duplicates.
					mCallLogs.clear();
					Collections.addAll(mCallLogs, mDetailedShip.CallLogs);
					callLogAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	/**
	 * Comparing b to a reverses natural order: a log at 10:00 and one at 11:00 give a positive
	 * result for (10:00, 11:00), so the 11:00 log sorts first.
	 */
	private static final Comparator<CallLog> DATE_DESCENDING = new Comparator<CallLog>() {
		@Override
		public int compare(CallLog  a, CallLog  b) {
			return b.CreatedTime.compareTo(a.CreatedTime);
		}
	};


	private class CallLogAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CallLogAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return mCallLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return mCallLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids do not tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when the list has no recycled view; a recycled view brings
			// its ViewHolder in the tag.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.calllog_item, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.createdTimeText = (TextView) convertView
						.findViewById(R.id.create_time_text);
				holder.notesText = (TextView) convertView
						.findViewById(R.id.notes_text);

				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			CallLog calllog = (CallLog) getItem(position);

			holder.createdTimeText.setText(calllogDateFormat.format(calllog.CreatedTime));
			holder.notesText.setText(calllog.Notes);

			return convertView;
		}

	}

	/**
	 * Holds the two text views of a row so binding a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView createdTimeText;
		TextView notesText;
	}

	private void toggleFavorite() {
		VivApplication app = (VivApplication) getActivity().getApplication();
		// The decision comes from the application's favorite state. The icons change before the
		// request, so the screen shows the intended state while it runs, and the outcome is
		// reported only by toast.
		if (app.isFavoriteShip(mShip.ShipId)) {
			favoriteButtonIcon.setImageResource(R.drawable.detail_star_default);
			notificationButton.setImageResource(R.drawable.switch_off);

			final Activity activity = getActivity();
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					final VivApplication app = (VivApplication) activity.getApplication();
					try {
						app.removeFavorite(mShip);

						return true;
					} catch (final VivServiceException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, e.getMessage(),	Toast.LENGTH_SHORT).show();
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

					return false;
				}

				@Override
				protected void onPostExecute(Boolean succeed) {
					if (succeed) {
						Toast.makeText(activity, "取消收藏成功", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();

		} else {
			favoriteButtonIcon.setImageResource(R.drawable.detail_star_selected);
			// A newly added favorite shows the notification switch on, matching the true passed to
			// addFavorite below.
			notificationButton.setImageResource(R.drawable.switch_on);

			final Activity activity = getActivity();
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					final VivApplication app = (VivApplication) activity.getApplication();
					try {
						app.addFavorite(mShip, true);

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

					return false;
				}

				@Override
				protected void onPostExecute(Boolean succeed) {
					if(succeed){
						Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}

	private void toggleNotification() {
		VivApplication app = (VivApplication) getActivity().getApplication();
		final Ship favoriteShip = app.getCachedFavoriteShip(mShip.ShipId);

		// Without a signed-in user nothing changes, because the update below needs the user id.
		if(app.getCurrentUser() == null){
			return;
		}

		if (favoriteShip != null) {
			// The switch image flips to the opposite of the cached flag before the request is
			// sent.
			if (!favoriteShip.NotificationRegistered) {
				notificationButton.setImageResource(R.drawable.switch_on);
			} else {
				notificationButton.setImageResource(R.drawable.switch_off);
			}
			final Activity activity = getActivity();
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					final VivApplication app = (VivApplication) activity.getApplication();
					try {
						// Sends the negated flag together with the ship's stored last call time.
						// The cached flag is flipped only after this call returns, so a failed
						// request leaves it unchanged.
						app.getServiceClient().updateFavoriteShip(app.getCurrentUser().Id, favoriteShip.ShipId, !favoriteShip.NotificationRegistered, favoriteShip.UserLastCallTime );
						favoriteShip.NotificationRegistered = !favoriteShip.NotificationRegistered;

						return true;
					} catch (final VivServiceException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						});
					} catch (IOException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "网络异常，请重试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					return false;
				}

				@Override
				protected void onPostExecute(Boolean succeed) {
					if(succeed){
						// Reads the flag already flipped in doInBackground, so the toast matches
						// the new state.
						if (favoriteShip.NotificationRegistered) {
							Toast.makeText(activity, "添加提醒成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "取消提醒成功",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}.execute();
		} else {
			// A ship that is not yet a favorite gets added with notification on
			toggleFavorite();
		}
	}

	@Override
	public void onClick(View view) {
		// Until a cached or loaded ship is shown there is nothing to add or notify.
		if (mShip == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.notification_button:
			toggleNotification();
			break;
		case R.id.favorite_button:
			toggleFavorite();
			break;
		}
	}
}
