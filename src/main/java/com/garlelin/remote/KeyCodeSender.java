/*
 * A sender that takes any number of key codes in each call.
 */
package com.garlelin.remote;

import java.io.IOException;

public interface KeyCodeSender extends Sender {
    public void sendCode(final int ... keyCode) throws IOException, InterruptedException;
}
