/*
 * Names the keys of an IR code set and maps the program's int key codes onto those names in a
 * SparseArray filled once when the enum loads; IRSender looks up a code's name here, then takes
 * the code set entry of that name.
 */
package com.garlelin.remote;

import android.util.SparseArray;

/**
 * Key names of the IR code sets. MAPPINGS gives the name for each key code the program sends
 * (PhilipsButtonMap codes); an IR code set holds one codedata per name.
 */
public enum CSeriesButtons {
	/**
	 * The constant names are matched as strings against the code set's name fields, so renaming a
	 * constant breaks its lookup.
	 */
	KEY_POWER, KEY_SOURCE, KEY_INFO, KEY_TOOLS, KEY_MENU, KEY_MEDIA, KEY_GUIDE, KEY_EXIT, KEY_RETURN,
	KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9, KEY_0,
	KEY_VOLUP, KEY_VOLDOWN, KEY_MUTE, KEY_CHUP, KEY_CHDOWN, KEY_CH_LIST, KEY_ENTER,
	KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT,
	KEY_RED, KEY_GREEN, KEY_YELLOW, KEY_BLUE, KEY_TTX_MIX, KEY_AD, KEY_3D, KEY_PIP_ONOFF,
	KEY_REWIND, KEY_FF, KEY_PLAY, KEY_STOP;

	/**
	 * An unmapped code gives null from get, and IRSender then fails that key with IOException.
	 */
	public static final SparseArray<CSeriesButtons> MAPPINGS = new SparseArray<CSeriesButtons>();
	static {
		MAPPINGS.put(2, KEY_POWER);
		MAPPINGS.put(1, KEY_SOURCE);
		MAPPINGS.put(31, KEY_INFO);
		MAPPINGS.put(26, KEY_TOOLS);
		MAPPINGS.put(140, KEY_MENU);
		MAPPINGS.put(147, KEY_MEDIA);
		MAPPINGS.put(107, KEY_GUIDE);
		MAPPINGS.put(27, KEY_EXIT);
		MAPPINGS.put(88, KEY_RETURN);

		// The digit codes skip 7, 11 and 15, which the volume and mute keys take below.
		MAPPINGS.put(4, KEY_1);
		MAPPINGS.put(5, KEY_2);
		MAPPINGS.put(6, KEY_3);
		MAPPINGS.put(8, KEY_4);
		MAPPINGS.put(9, KEY_5);
		MAPPINGS.put(10, KEY_6);
		MAPPINGS.put(12, KEY_7);
		MAPPINGS.put(13, KEY_8);
		MAPPINGS.put(14, KEY_9);
		MAPPINGS.put(17, KEY_0);

		MAPPINGS.put(7, KEY_VOLUP);
		MAPPINGS.put(11, KEY_VOLDOWN);
		MAPPINGS.put(15, KEY_MUTE);
		MAPPINGS.put(18, KEY_CHUP);
		MAPPINGS.put(16, KEY_CHDOWN);
		MAPPINGS.put(79, KEY_CH_LIST);
		MAPPINGS.put(104, KEY_ENTER);

		MAPPINGS.put(96, KEY_UP);
		MAPPINGS.put(97, KEY_DOWN);
		MAPPINGS.put(101, KEY_LEFT);
		MAPPINGS.put(98, KEY_RIGHT);

		MAPPINGS.put(108, KEY_RED);
		MAPPINGS.put(20, KEY_GREEN);
		MAPPINGS.put(21, KEY_YELLOW);
		MAPPINGS.put(22, KEY_BLUE);
		MAPPINGS.put(44, KEY_TTX_MIX);
		MAPPINGS.put(37, KEY_AD);
		MAPPINGS.put(40, KEY_3D);
		MAPPINGS.put(75, KEY_PIP_ONOFF);

		MAPPINGS.put(72, KEY_REWIND);
		MAPPINGS.put(69, KEY_FF);
		MAPPINGS.put(71, KEY_PLAY);
		MAPPINGS.put(70, KEY_STOP);
	}
}
