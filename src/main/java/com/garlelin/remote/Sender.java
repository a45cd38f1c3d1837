/*
 * Lifecycle for all senders; only initialize declares a checked IOException.
 */
package com.garlelin.remote;

import java.io.IOException;

public interface Sender {
	public abstract void uninitialize();
	public abstract void initialize() throws IOException;
}
