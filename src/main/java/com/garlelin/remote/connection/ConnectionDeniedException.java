/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.garlelin.remote.connection;

public class ConnectionDeniedException extends Exception {
}
