/*
 * Shows one ship's details by hosting ShipDetailsFragment, which gets the launching intent's
 * extras as its arguments, and finishes when the action bar's up button is pressed.
 */
package com.dordarix.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.dordarix.app.R;
import com.dordarix.app.fragment.ShipDetailsFragment;

public class ShipDetailsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the earlier one, and this new instance goes unused.
		ShipDetailsFragment fragment = new ShipDetailsFragment();
		fragment.setArguments(getIntent().getExtras());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Lets the hosted fragment show a ship name in the action bar.
	 */
	public void setTitle(String name) {
		getSupportActionBar().setTitle(name);
	}
	
}
