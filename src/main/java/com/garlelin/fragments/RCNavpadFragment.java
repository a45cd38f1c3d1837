/*
 * Navigation keypad that always inflates keypad_nav, ignoring setLayout, and wires its buttons,
 * including the repeating direction keys, through InitButtons.
 */
package com.garlelin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlelin.common.R;

public class RCNavpadFragment extends KeyboardFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.keypad_nav, container, false);

		InitButtons(view);

		return view;
	}
}
