/*
 * A sender that takes a whole string in each call.
 */
package com.garlelin.remote;

import java.io.IOException;

public interface TextSender extends Sender {
    public void sendText(final String text) throws IOException, InterruptedException;
}
