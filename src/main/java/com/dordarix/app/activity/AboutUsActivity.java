/*
 * Shows AboutUsFragment as this screen's only fragment, in the shared single-fragment container.
 */
package com.dordarix.app.activity;

import android.support.v4.app.Fragment;

import com.dordarix.app.fragment.AboutUsFragment;

public class AboutUsActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new AboutUsFragment();
	}
}
