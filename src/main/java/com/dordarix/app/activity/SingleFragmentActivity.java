/*
 * Base for screens made of one fragment: a subclass supplies the first fragment, and showFragment
 * swaps in others later with the same arguments.
 */
package com.dordarix.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.dordarix.app.R;

/**
 * Shows one fragment, with the intent's extras as its arguments, in the same container layout as
 * ShipDetailsActivity.
 */
public abstract class SingleFragmentActivity extends ActionBarActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship_details);

		// On recreation the fragment manager restores the fragment it held, so creating one here
		// as well would stack a second copy.
		if (savedInstanceState == null) {
			showFragment(createFragment());
		}
	}

	protected void showFragment(Fragment fragment) {
		// Every fragment shown gets the launching intent's extras, which are null when the intent
		// had none; the replace is not put on the back stack.
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}
}
