/*
 * Opens on LoginFragment and lets its fragments switch the container between the login and
 * register forms.
 */
package com.dordarix.app.activity;

import android.support.v4.app.Fragment;

import com.dordarix.app.fragment.LoginFragment;
import com.dordarix.app.fragment.RegisterFragment;

public class LoginActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new LoginFragment();
	}

	/**
	 * Each switch builds a new fragment through showFragment, so typed input is not carried across
	 * and Back does not return to the other form.
	 */
	public void navigateToRegister() {
		showFragment(new RegisterFragment());
	}

	public void navigateToLogin() {
		showFragment(new LoginFragment());
	}
}
