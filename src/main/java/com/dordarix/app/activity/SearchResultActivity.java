/*
 * Shows SearchResultFragment, which is given the search criteria the launching intent carries as
 * extras.
 */
package com.dordarix.app.activity;

import android.support.v4.app.Fragment;

import com.dordarix.app.fragment.SearchResultFragment;

public class SearchResultActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new SearchResultFragment();
	}
}
