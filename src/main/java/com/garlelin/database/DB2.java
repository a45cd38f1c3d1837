/*
 * Holds no state: the constructor ignores its context and the class has no other members.
 */
package com.garlelin.database;

import android.content.Context;

/**
 * The local IR code database, no longer shipped: the code sets now come from the server.
 * DeviceManager.prepareIR only creates it.
 */
public class DB2 {
	public DB2(Context context) {
	}
}
