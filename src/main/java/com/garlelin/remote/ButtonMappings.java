/*
 * Lists each pad button's view ID with its int key code; every code here is also a key of
 * CSeriesButtons.MAPPINGS, so IRSender finds a key name for each.
 */
package com.garlelin.remote;

import com.garlelin.common.R;

/**
 * The buttons of the number pad (keypad_10) and the navigation pad (keypad_nav) with the key code
 * each one sends (PhilipsButtonMap).
 */
public class ButtonMappings {
	/**
	 * btn_ttx_mix and btn_text share 44, which MAPPINGS names KEY_TTX_MIX, and the volume codes 7,
	 * 11 and 15 that MAPPINGS also names have no button here. An added button needs a MAPPINGS
	 * entry too, or sending its code through IRSender throws IOException.
	 */
	public static final RemoteButton[] BUTTONS = {
		new RemoteButton(R.id.btn_pwr_off, 2),
		new RemoteButton(R.id.btn_3d, 40),
		new RemoteButton(R.id.btn_picture_in_picture, 75),
		new RemoteButton(R.id.btn_ad, 37),
		new RemoteButton(R.id.btn_1, 4),
		new RemoteButton(R.id.btn_2, 5),
		new RemoteButton(R.id.btn_3, 6),
		new RemoteButton(R.id.btn_4, 8),
		new RemoteButton(R.id.btn_5, 9),
		new RemoteButton(R.id.btn_6, 10),
		new RemoteButton(R.id.btn_7, 12),
		new RemoteButton(R.id.btn_8, 13),
		new RemoteButton(R.id.btn_9, 14),
		new RemoteButton(R.id.btn_0, 17),
		new RemoteButton(R.id.btn_ttx_mix, 44),
		new RemoteButton(R.id.btn_chlist, 79),
		// RCKeypadFragment gives btn_text the text dialog instead.
		new RemoteButton(R.id.btn_text, 44),
		new RemoteButton(R.id.btn_chdn, 16),
		new RemoteButton(R.id.btn_chup, 18),
		new RemoteButton(R.id.btn_fb, 72),
		new RemoteButton(R.id.btn_ff, 69),
		new RemoteButton(R.id.btn_stop, 70),
		new RemoteButton(R.id.btn_play, 71),
		new RemoteButton(R.id.btn_red, 108),
		new RemoteButton(R.id.btn_green, 20),
		new RemoteButton(R.id.btn_yellow, 21),
		new RemoteButton(R.id.btn_blue, 22),
		new RemoteButton(R.id.btn_menu, 140),
		new RemoteButton(R.id.btn_media, 147),
		new RemoteButton(R.id.btn_guide, 107),
		new RemoteButton(R.id.btn_source, 1),
		new RemoteButton(R.id.btn_tools, 26),
		new RemoteButton(R.id.btn_up, 96),
		new RemoteButton(R.id.btn_info, 31),
		new RemoteButton(R.id.btn_left, 101),
		new RemoteButton(R.id.btn_enter, 104),
		new RemoteButton(R.id.btn_right, 98),
		new RemoteButton(R.id.btn_return, 88),
		new RemoteButton(R.id.btn_down, 97),
		new RemoteButton(R.id.btn_exit, 27),
	};
}
