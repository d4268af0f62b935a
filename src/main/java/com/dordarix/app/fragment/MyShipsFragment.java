/*
 * Shows the user's favorite ships as a list sorted by their own most recent call, newest first,
 * and lets the user open a ship's details or phone one of its owners. The list is rebuilt from the
 * application's favorite-ship map when the view is created and again whenever a favorite-changed
 * broadcast arrives. The receiver for that broadcast is registered when the view is created and
 * unregistered when the view is destroyed. Calling an owner records the call time on the server
 * for a logged-in user, re-sorts the shared list once that succeeds, logs a click activity and
 * starts the phone call.
 */
package com.dordarix.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivPages;
import com.dordarix.app.VivServiceException;
import com.dordarix.app.VivUtils;
import com.dordarix.app.activity.ShipDetailsActivity;
import com.dordarix.app.model.FavoriteShip;
import com.dordarix.app.model.Ship;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyShipsFragment extends Fragment {
    private static final String TAG = "MyShipsFragment";

    /**
     * Orders ships by UserLastCallTime, newest first, and puts every never-called ship after all
     * called ones. Two uncalled ships compare equal, so they keep their existing order because
     * Collections.sort is stable. For example, calls at 10:00 and 12:00 put the 12:00 ship first,
     * and a ship with no call time goes after both.
     */
    private static final Comparator<Ship> DATE_DESCENDING = new Comparator<Ship>() {
        @Override
        public int compare(Ship lhs, Ship rhs) {
            if (lhs.UserLastCallTime == null && rhs.UserLastCallTime == null) {
                return 0;
            } else if (lhs.UserLastCallTime == null) {
                return 1;
            } else if (rhs.UserLastCallTime == null) {
                return -1;
            }
            // The arguments are reversed, rhs against lhs, so that later dates sort first.
            return rhs.UserLastCallTime.compareTo(lhs.UserLastCallTime);
        }
    };

    private ListView shipListView;
    /**
     * Backing list for the adapter. The adapter, the reload and the post-call re-sort all share
     * it, and each change is followed by notifyDataSetChanged on the UI thread.
     */
    private List<Ship> myShips = new ArrayList<Ship>();
    private ShipListAdapter adapter;
    /**
     * Formats only the day, so the time-of-day part of LastCallTime is never shown in a row.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private BroadcastReceiver mReceiver;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_ships, container, false);
        shipListView = (ListView)rootView.findViewById(R.id.listview);
        adapter = new ShipListAdapter(inflater);
        shipListView.setAdapter(adapter);
        shipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes myShips directly, so a clicked row maps to the ship sorted
                // at that place.
                Ship ship = (Ship)adapter.getItem(position);
                Intent intent = new Intent(getActivity(), ShipDetailsActivity.class);
                intent.putExtra(ShipDetailsFragment.INTENT_KEY_SHIP_ID, ship.ShipId);
                startActivity(intent);
            }
        });

        // A fresh list replaces any list from an earlier view. The adapter reads the myShips field
        // on every call, so it sees the new list.
        myShips = new ArrayList<Ship>();
        // Must run after the adapter is created, because loadMyShips notifies it.
        loadMyShips();

        IntentFilter filter = new IntentFilter();
        filter.addAction(VivApplication.ACTION_FAVORITE_CHANGED);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase(VivApplication.ACTION_FAVORITE_CHANGED)) {
                    loadMyShips();
                }
            }
        };
        // Registered on the host activity each time the view is created. onDestroyView unregisters
        // it, so each registration is paired with one removal and no receiver outlives the view.
        getActivity().registerReceiver(mReceiver, filter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Rebuilds the list from scratch. Clearing first makes removed favorites disappear and stops
     * entries from being duplicated; the list is then sorted and the adapter notified so rows
     * redraw in the new order.
     */
    private void loadMyShips() {
        myShips.clear();
        VivApplication app = (VivApplication)getActivity().getApplication();
        myShips.addAll(app.getFavoriteShips().values());
        Collections.sort(myShips, DATE_DESCENDING);
        adapter.notifyDataSetChanged();
    }

    private void showCallAlert(FavoriteShip favoriteShip) {
        // 使用AlertDialog.Builder创建一个对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 设置参数
        builder.setTitle("拨打:")
                .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // 创建出对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    class ViewHolder {
        TextView nameTextView;
        TextView updateTimeTextView;
        TextView capacityTextView;
        ImageView phoneCallButton;
        TextView lastCallTimeTextView;
    }

    /**
     * Adapter over myShips that binds each row's name, update date, rounded capacity, call button
     * and friendly last-call time.
     */
    private class ShipListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ShipListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return myShips.size();
        }

        @Override
        public Object getItem(int position) {
            return myShips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered. The looked-up child views
            // are kept in a ViewHolder on the view's tag, so recycled rows skip those lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.myships_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.nameTextView = (TextView)convertView.findViewById(R.id.name_text);
                holder.updateTimeTextView = (TextView)convertView.findViewById(R.id.update_time_text);
                holder.capacityTextView = (TextView)convertView.findViewById(R.id.capacity_text);
                holder.phoneCallButton = (ImageView)convertView.findViewById(R.id.phone_call_button);
                holder.lastCallTimeTextView = (TextView)convertView.findViewById(R.id.last_call_time_text);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder)convertView.getTag();

            // Declared final so the click listener below can capture the ship at this position.
            final Ship ship = (Ship)getItem(position);
            holder.nameTextView.setText(ship.Name);
            if (ship.LastCallTime != null) {
                holder.updateTimeTextView.setText(dateFormat.format(ship.LastCallTime) + "更新");
            } else {
                holder.updateTimeTextView.setText("");
            }
            // Rounds to a whole number with no decimals, e.g. 1250.6 shows as 1251.
            holder.capacityTextView.setText(String.format("%.0f", ship.Capacity));
            // The listener is set on every bind, not only on inflation. A recycled row must call
            // the owner of the ship it now shows, not the ship it showed before.
            holder.phoneCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callOwner(ship);
                }
            });
            if (ship.UserLastCallTime != null) {
                holder.lastCallTimeTextView.setText(VivUtils.getFriendlyTime(ship.UserLastCallTime));
            } else {
                holder.lastCallTimeTextView.setText("");
            }
            return convertView;
        }
    }

    /**
     * Shows a picker that lists the ship's owners as "name: phone" entries; if the ship has no
     * owners, nothing is shown. Picking entry i updates the server and calls owner i, because
     * titles and ShipOwners share the same indices.
     */
    private void callOwner(final Ship ship) {
        if (ship.ShipOwners.length > 0) {
            String[] titles = new String[ship.ShipOwners.length];
            for (int i = 0; i < ship.ShipOwners.length; i++) {
                titles[i] = ship.ShipOwners[i].ShipOwnerName + ": " + ship.ShipOwners[i].ShipOwnerPhoneNumber;
            }
            // 使用AlertDialog.Builder创建一个对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // 设置参数
            builder.setTitle("拨打")
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final VivApplication app = (VivApplication) getActivity().getApplication();
                            // The server update runs only for a logged-in user. The activity log
                            // and the call below run whether or not anyone is logged in.
                            if (app.getCurrentUser() != null) {
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        try {
                                            Date callTime = new Date();
                                            app.getServiceClient().updateFavoriteShip(app.getCurrentUser().Id,
                                                    ship.ShipId, ship.NotificationRegistered, callTime);
                                            // The local ship's time changes only after the server
                                            // call returns without throwing, so the list never
                                            // shows a call time the server did not accept.
                                            ship.UserLastCallTime = callTime;
                                            return true;
                                        } catch (VivServiceException e) {
                                            Log.e(TAG, "error:" + e);
                                        } catch (IOException e) {
                                            Log.e(TAG, "error:" + e);
                                        }
                                        return false;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean succeed) {
                                        if (succeed) {
                                            // Runs in onPostExecute on the UI thread, where the
                                            // adapter is notified, and moves the ship just called
                                            // to the top.
                                            Collections.sort(myShips, DATE_DESCENDING);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }.execute();
                            }
                            // add user activity
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    try {
                                        // Logs the call click in the background. Failures are only
                                        // written to the log and do not hold back the call.
                                        app.getServiceClient().addUserActivities(new Date(), "Click", "CallOwner", VivPages.MY_SHIPS, "1", null);
                                        return true;
                                    } catch (VivServiceException e) {
                                        Log.e(TAG, "error:" + e);
                                    } catch (IOException e) {
                                        Log.e(TAG, "error:" + e);
                                    }
                                    return false;
                                }
                            }.execute();
                            app.updatePreviousCallLogId();

                            // make call
                            app.setCurrentCallNumber(ship.ShipOwners[i].ShipOwnerPhoneNumber);
                            // ACTION_CALL dials at once instead of opening the dialer. The call
                            // starts without waiting for either background task to finish.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + ship.ShipOwners[i].ShipOwnerPhoneNumber));
                            startActivity(intent);

                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            // 创建出对话框
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
