/*
 * Holds a shared static table from remote key codes to Philips TV command names, filled once by
 * the static initializer when the class is loaded. Its pairs match IRButtonMap entry for entry,
 * but the two tables are separate objects, so an edit to one is not seen by the other. A lookup
 * with get returns "" for a code listed without a command and null for a code never listed. Back,
 * Online, Find and Subtitle can each be reached from two codes.
 */
package com.garlelin.remote;

import android.util.SparseArray;

/**
 * Maps key codes of the remote to the names of the Philips TV commands they trigger.
 * An empty string marks a key code without a command.
 */
public class PhilipsButtonMap {
	
    /**
     * Because SparseArray keeps its keys sorted, append falls back to an ordinary insert for any
     * key no larger than the last one added. The result is a table sorted by key whatever the
     * listing order. Iterating with keyAt therefore starts at key 0, which maps to Subtitle, not
     * at key 2. A repeated key would overwrite the earlier value.
     */
    public static final SparseArray<String> COMMANDMAP_PHILIPS = 	new SparseArray<String>();
	static{
	        COMMANDMAP_PHILIPS.append(2,  "Standby");
	        COMMANDMAP_PHILIPS.append(27,  "WatchTV");

	        COMMANDMAP_PHILIPS.append(4,  "Digit1");
	        COMMANDMAP_PHILIPS.append(5,  "Digit2");
	        COMMANDMAP_PHILIPS.append(6,  "Digit3");
	        COMMANDMAP_PHILIPS.append(8,  "Digit4");
	        COMMANDMAP_PHILIPS.append(9,  "Digit5");
	        COMMANDMAP_PHILIPS.append(10,  "Digit6");
	        COMMANDMAP_PHILIPS.append(12,  "Digit7");
	        COMMANDMAP_PHILIPS.append(13,  "Digit8");
	        COMMANDMAP_PHILIPS.append(14,  "Digit9");
	        COMMANDMAP_PHILIPS.append(17,  "Digit0");
	        // Empty strings keep these codes in the table, so a lookup on them returns "" and not
	        // null.
	        COMMANDMAP_PHILIPS.append(68,  "");
	        COMMANDMAP_PHILIPS.append(19,  "");

			//Classical Volume

	        COMMANDMAP_PHILIPS.append(7,  "VolumeUp");
	        COMMANDMAP_PHILIPS.append(11,  "VolumeDown");
	        COMMANDMAP_PHILIPS.append(18,  "ChannelStepUp");
	        COMMANDMAP_PHILIPS.append(16,  "ChannelStepDown");
	        COMMANDMAP_PHILIPS.append(15,  "Mute");
			
			
	        COMMANDMAP_PHILIPS.append(1,  "Source");
	        COMMANDMAP_PHILIPS.append(31,  "Info");
	        COMMANDMAP_PHILIPS.append(75,  "Adjust");
	        COMMANDMAP_PHILIPS.append(79,  "Find");
	        COMMANDMAP_PHILIPS.append(88,  "Back");
	        COMMANDMAP_PHILIPS.append(26,  "Options");
	        COMMANDMAP_PHILIPS.append(104,  "Confirm");
	        COMMANDMAP_PHILIPS.append(96,  "CursorUp");
	        COMMANDMAP_PHILIPS.append(97,  "CursorDown");
	        COMMANDMAP_PHILIPS.append(101,  "CursorLeft");
	        COMMANDMAP_PHILIPS.append(98,  "CursorRight");
	        COMMANDMAP_PHILIPS.append(147,  "Online");
	        // Key 45 repeats the Back command that key 88 already gives, so either code triggers
	        // the same command name.
	        COMMANDMAP_PHILIPS.append(45,  "Back");
	        COMMANDMAP_PHILIPS.append(108,  "RedColour");
	        COMMANDMAP_PHILIPS.append(20,  "GreenColour");
	        COMMANDMAP_PHILIPS.append(21,  "YellowColour");
	        COMMANDMAP_PHILIPS.append(22,  "BlueColour");
	        COMMANDMAP_PHILIPS.append(44,  "Teletext");
	        COMMANDMAP_PHILIPS.append(140,  "Home");
	        COMMANDMAP_PHILIPS.append(121,"Online");
	        COMMANDMAP_PHILIPS.append(107,  "Find");
	        COMMANDMAP_PHILIPS.append(0,  "Subtitle");
	        COMMANDMAP_PHILIPS.append(37,  "Subtitle");

			//DVD/HD Play Keycodes
	        COMMANDMAP_PHILIPS.append(69,  "FastForward");
	        COMMANDMAP_PHILIPS.append(74,  "Pause");
	        COMMANDMAP_PHILIPS.append(72,  "Rewind");
	        COMMANDMAP_PHILIPS.append(73,  "Record");
	        COMMANDMAP_PHILIPS.append(71,  "PlayPause");
	        COMMANDMAP_PHILIPS.append(70,  "Stop");

	        COMMANDMAP_PHILIPS.append(3,  "");
	        COMMANDMAP_PHILIPS.append(32,  "");
	        COMMANDMAP_PHILIPS.append(62,  "");
	        COMMANDMAP_PHILIPS.append(119,  "");
	        COMMANDMAP_PHILIPS.append(110,  "");
	        COMMANDMAP_PHILIPS.append(40,  "Viewmode");

	        // The codes from here on map to empty strings and so resolve to no command.
	        COMMANDMAP_PHILIPS.append(189,  "");
	        COMMANDMAP_PHILIPS.append(223,  "");
	        COMMANDMAP_PHILIPS.append(222,  "");
	        COMMANDMAP_PHILIPS.append(221,  "");
	        COMMANDMAP_PHILIPS.append(220,  "");
	        COMMANDMAP_PHILIPS.append(219,  "");
	        COMMANDMAP_PHILIPS.append(218,  "");
	        COMMANDMAP_PHILIPS.append(227,  "");
	        COMMANDMAP_PHILIPS.append(228,  "");
	        COMMANDMAP_PHILIPS.append(132,  "");
	        COMMANDMAP_PHILIPS.append(235,  "");
	        COMMANDMAP_PHILIPS.append(134,  "");
	        COMMANDMAP_PHILIPS.append(236,  "");
	        COMMANDMAP_PHILIPS.append(105,  "");
	        COMMANDMAP_PHILIPS.append(233,  "");
	        COMMANDMAP_PHILIPS.append(190,  "");
	        COMMANDMAP_PHILIPS.append(194,  "");
	        COMMANDMAP_PHILIPS.append(197,  "");
	}
}
