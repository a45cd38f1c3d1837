/*
 * Holds a shared static table from remote key codes to IR command names, filled once by the static
 * initializer when the class is first loaded. Callers look codes up with get: a code listed with
 * an empty string yields "", while a code never listed yields null, so both results mean no
 * command. Some commands are reached from two codes, for example Back from 88 and 45 and Subtitle
 * from 0 and 37.
 */
package com.garlelin.remote;

import android.util.SparseArray;

/**
 * Maps key codes of the remote to the names of the IR commands they trigger.
 * An empty string marks a key code without a command.
 */
public class IRButtonMap {
	
    /**
     * SparseArray keeps its keys sorted. When append gets a key no larger than the last one, it
     * falls back to an ordinary insert. So the unordered listing below still ends up as a table
     * sorted by key, and keyAt or valueAt walk it in key order, not in listing order. Appending a
     * key that already exists replaces its value.
     */
    public static final SparseArray<String> COMMANDMAP_IR = 	new SparseArray<String>();
	static{
	        COMMANDMAP_IR.append(2,  "Standby");
	        COMMANDMAP_IR.append(27,  "WatchTV");

	        COMMANDMAP_IR.append(4,  "Digit1");
	        COMMANDMAP_IR.append(5,  "Digit2");
	        COMMANDMAP_IR.append(6,  "Digit3");
	        COMMANDMAP_IR.append(8,  "Digit4");
	        COMMANDMAP_IR.append(9,  "Digit5");
	        COMMANDMAP_IR.append(10,  "Digit6");
	        COMMANDMAP_IR.append(12,  "Digit7");
	        COMMANDMAP_IR.append(13,  "Digit8");
	        COMMANDMAP_IR.append(14,  "Digit9");
	        COMMANDMAP_IR.append(17,  "Digit0");
	        // These two codes are listed with an empty string, so get returns "" for them rather
	        // than the null it returns for an unknown code.
	        COMMANDMAP_IR.append(68,  "");
	        COMMANDMAP_IR.append(19,  "");

			//Classical Volume

	        COMMANDMAP_IR.append(7,  "VolumeUp");
	        COMMANDMAP_IR.append(11,  "VolumeDown");
	        COMMANDMAP_IR.append(18,  "ChannelStepUp");
	        COMMANDMAP_IR.append(16,  "ChannelStepDown");
	        COMMANDMAP_IR.append(15,  "Mute");
			
			
	        COMMANDMAP_IR.append(1,  "Source");
	        COMMANDMAP_IR.append(31,  "Info");
	        COMMANDMAP_IR.append(75,  "Adjust");
	        COMMANDMAP_IR.append(79,  "Find");
	        COMMANDMAP_IR.append(88,  "Back");
	        COMMANDMAP_IR.append(26,  "Options");
	        COMMANDMAP_IR.append(104,  "Confirm");
	        COMMANDMAP_IR.append(96,  "CursorUp");
	        COMMANDMAP_IR.append(97,  "CursorDown");
	        COMMANDMAP_IR.append(101,  "CursorLeft");
	        COMMANDMAP_IR.append(98,  "CursorRight");
	        COMMANDMAP_IR.append(147,  "Online");
	        COMMANDMAP_IR.append(45,  "Back");
	        COMMANDMAP_IR.append(108,  "RedColour");
	        COMMANDMAP_IR.append(20,  "GreenColour");
	        COMMANDMAP_IR.append(21,  "YellowColour");
	        COMMANDMAP_IR.append(22,  "BlueColour");
	        COMMANDMAP_IR.append(44,  "Teletext");
	        COMMANDMAP_IR.append(140,  "Home");
	        COMMANDMAP_IR.append(121,"Online");
	        COMMANDMAP_IR.append(107,  "Find");
	        COMMANDMAP_IR.append(0,  "Subtitle");
	        COMMANDMAP_IR.append(37,  "Subtitle");

			//DVD/HD Play Keycodes
	        COMMANDMAP_IR.append(69,  "FastForward");
	        COMMANDMAP_IR.append(74,  "Pause");
	        COMMANDMAP_IR.append(72,  "Rewind");
	        COMMANDMAP_IR.append(73,  "Record");
	        COMMANDMAP_IR.append(71,  "PlayPause");
	        COMMANDMAP_IR.append(70,  "Stop");

	        // These codes are also listed without a command, so a lookup on them returns ""
	        // instead of null.
	        COMMANDMAP_IR.append(3,  "");
	        COMMANDMAP_IR.append(32,  "");
	        COMMANDMAP_IR.append(62,  "");
	        COMMANDMAP_IR.append(119,  "");
	        COMMANDMAP_IR.append(110,  "");
	        COMMANDMAP_IR.append(40,  "Viewmode");

	        // This block of codes likewise maps to empty strings, which keeps them known to the
	        // table but without any command.
	        COMMANDMAP_IR.append(189,  "");
	        COMMANDMAP_IR.append(223,  "");
	        COMMANDMAP_IR.append(222,  "");
	        COMMANDMAP_IR.append(221,  "");
	        COMMANDMAP_IR.append(220,  "");
	        COMMANDMAP_IR.append(219,  "");
	        COMMANDMAP_IR.append(218,  "");
	        COMMANDMAP_IR.append(227,  "");
	        COMMANDMAP_IR.append(228,  "");
	        COMMANDMAP_IR.append(132,  "");
	        COMMANDMAP_IR.append(235,  "");
	        COMMANDMAP_IR.append(134,  "");
	        COMMANDMAP_IR.append(236,  "");
	        COMMANDMAP_IR.append(105,  "");
	        COMMANDMAP_IR.append(233,  "");
	        COMMANDMAP_IR.append(190,  "");
	        COMMANDMAP_IR.append(194,  "");
	        COMMANDMAP_IR.append(197,  "");
	}
}
