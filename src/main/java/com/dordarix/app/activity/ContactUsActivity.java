/*
 * Shows ContactUsFragment as this screen's only fragment, in the shared single-fragment container.
 */
package com.dordarix.app.activity;

import android.support.v4.app.Fragment;

import com.dordarix.app.fragment.ContactUsFragment;

public class ContactUsActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new ContactUsFragment();
	}
}
