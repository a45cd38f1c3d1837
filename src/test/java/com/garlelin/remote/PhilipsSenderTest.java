/*
 * Checks that PhilipsSender reports an unmapped key and an unreachable host as IOExceptions
 * carrying their message.
 */
package com.garlelin.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhilipsSenderTest {

	/** A key without a command name, and a refused connection, are IOExceptions with their message. */
	@Test
	public void unknownKeyAndRefusedConnectionPassTheirMessage() throws Exception {
		try {
			// Key 68 fails with its lookup message, not a connection error, so the key is checked
			// before any connection to 127.0.0.3.
			new PhilipsSender("127.0.0.3").sendCode(68);
			fail();
		} catch (IOException e) {
			assertEquals("No command for key 68", e.getMessage());
		}
		try {
			new PhilipsSender("127.0.0.3").sendCode(2);
			fail();
		} catch (IOException e) {
			assertEquals("Connection refused", e.getMessage());
		}
	}
}
