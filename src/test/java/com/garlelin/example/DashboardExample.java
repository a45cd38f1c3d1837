/*
 * Activity that adds a DashboardFragment to its content view when first created.
 */
package com.garlelin.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garlelin.fragments.DashboardFragment;

/** The README's example: a screen that hosts the dashboard. */
public class DashboardExample extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second dashboard.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new DashboardFragment()).commit();
		}
	}
}
