/*
 * Hosts the main screen: a three-page swipeable pager paired with a custom bottom tab bar, kept in
 * step both ways. Tab clicks move the pager, and page changes move the visible indicator, so the
 * tab array and the pager pages must share the same 0 to 2 indexing. On creation it also checks
 * login state on the application object. When logged out it opens the login screen; when logged in
 * it starts push work. Either case is recorded as a MobclickAgent analytics event.
 */
package com.dordarix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.android.pushservice.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.dordarix.app.R;
import com.dordarix.app.VivApplication;
import com.dordarix.app.fragment.MyShipsFragment;
import com.dordarix.app.fragment.SearchShipFragment;
import com.dordarix.app.fragment.SettingsFragment;
import com.dordarix.app.view.TabBarItem;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	private TabBarItem[] tabBarItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().hide();

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Three slots match getCount in SectionsPagerAdapter; tab index i always stands for pager
		// page i.
		tabBarItems = new TabBarItem[3];
		
		
		View v;
		v = findViewById(R.id.tab_item_1);
		v.setOnClickListener(this);
		tabBarItems[0] = new TabBarItem(v);
		v = findViewById(R.id.tab_item_2);
		v.setOnClickListener(this);
		tabBarItems[1] = new TabBarItem(v);
		v = findViewById(R.id.tab_item_3);
		v.setOnClickListener(this);
		tabBarItems[2] = new TabBarItem(v);
		
		// Titles and the initial selection both loop over tabBarItems, so they must run only after
		// all three entries are filled.
		setTabItemTitle();

		// The page listener fires only on later changes, so page 0's indicator has to be set by
		// hand here.
		setSelectedTabItem(0);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setSelectedTabItem(position);
			}
		});

		// show login page
		VivApplication app = (VivApplication) getApplication();
		// The login screen is started on top of this activity, not in place of it, so the pager
		// stays underneath.
		if (!app.isUserLogin()) {
			MobclickAgent.onEvent(this, "StartUnlogin");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			MobclickAgent.onEvent(this, "StartLogin");
			PushManager.startWork(getApplicationContext(),
					0, VivApplication.BAIDU_PUSH_KEY);
		}
	}

	/**
	 * Pages are built on demand by position; positions outside 0..2 give null, and getCount of 3
	 * keeps the pager from asking for them.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new SearchShipFragment();
				break;
			case 1:
				fragment = new MyShipsFragment();
				break;
			case 2:
				fragment = new SettingsFragment();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Back moves the whole task to the background instead of finishing, so this activity and its
	 * pages stay alive.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	private void setTabItemTitle() {
		for (int i = 0; i < tabBarItems.length; i++) {
			switch (i) {
			case 0:
				tabBarItems[i].titleText.setText(getString(R.string.title_section1));
				break;
			case 1:
				tabBarItems[i].titleText.setText(getString(R.string.title_section2));
				break;
			case 2:
				tabBarItems[i].titleText.setText(getString(R.string.title_section3));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Exactly one indicator ends up VISIBLE; e.g. position 1 shows the second tab's indicator and
	 * hides the first and third. INVISIBLE keeps the layout space, so the tabs do not shift.
	 */
	private void setSelectedTabItem(int position) {
		for (int i = 0; i < tabBarItems.length; i++) {
			tabBarItems[i].indicator.setVisibility(i == position?View.VISIBLE:View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// Any tab tap first dismisses the soft keyboard, which may still be open from an input
		// field on the current page.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0); 
        
		switch (view.getId()) {
		case R.id.tab_item_1:
			// Scrolls smoothly; the page listener then moves the indicator, so onClick does not
			// set it itself.
			mViewPager.setCurrentItem(0, true);
			break;
		case R.id.tab_item_2:
			mViewPager.setCurrentItem(1, true);
			break;
		case R.id.tab_item_3:
			mViewPager.setCurrentItem(2, true);
			break;
		}
	}
}
