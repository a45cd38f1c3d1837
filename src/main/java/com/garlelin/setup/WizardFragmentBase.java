/*
 * Default wizard step fragment: onCreateView returns no view and isLastPage returns false, leaving
 * both for subclasses to override.
 */
package com.garlelin.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WizardFragmentBase extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Very base class
		return null; 
	}
	
	public boolean isLastPage() {
		return false;
	}

}
