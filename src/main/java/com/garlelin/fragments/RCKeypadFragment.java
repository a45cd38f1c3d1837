/*
 * Numeric keypad that inflates keypad_10 whatever setLayout holds, wires its buttons through
 * InitButtons, then replaces the text button's action so it opens a TextSendDialog instead of
 * sending a key.
 */
package com.garlelin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.dialogs.TextSendDialog;

public class RCKeypadFragment extends KeyboardFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.keypad_10, container, false);

		InitButtons(view);
		
		// keypad_10 must contain btn_text, since the lookup result is used without a null check.
		View textBtn = view.findViewById(R.id.btn_text);
        if (DeviceManager.getInstance().getTypeCurrentDevice() ==
                DeviceManager.TVType.TV_IR) {
            textBtn.setVisibility(View.INVISIBLE);
        }

		// A view keeps a single click listener, so this one replaces the listener InitButtons set.
		textBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                TextSendDialog testsend = new TextSendDialog();
                testsend.show(getFragmentManager(), "testsend");				
			}
		});
		
		return view;
	}
	
}
