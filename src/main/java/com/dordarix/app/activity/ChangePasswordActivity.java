/*
 * Shows ChangePasswordFragment as this screen's only fragment, with the launching intent's extras
 * as arguments.
 */
package com.dordarix.app.activity;

import android.support.v4.app.Fragment;

import com.dordarix.app.fragment.ChangePasswordFragment;

public class ChangePasswordActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new ChangePasswordFragment();
	}
}
