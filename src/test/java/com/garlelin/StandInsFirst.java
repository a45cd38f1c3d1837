/*
 * Hooks StandIns.start into Robolectric's per-sandbox setup, so the test classes here find their
 * hosts running without starting them themselves.
 */
package com.garlelin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.StandIns;

/**
 * Robolectric calls this in each test's sandbox before it creates the application: the stand-in
 * hosts are up before the program starts, as a real TV and web service are.
 */
public class StandInsFirst implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		StandIns.start();
	}
}
