/*
 * Links a resource id with key codes and an optional key string, which stays null under the first
 * constructor; the varargs array is stored without copying.
 */
package com.garlelin.remote;

public class RemoteButton {
    public int resId;
    public int[] keyCodes;
    public String keyString;

    public RemoteButton(int resId, int... keyCodes) {
        this.resId = resId;
        this.keyCodes = keyCodes;
    }

    public RemoteButton(int resId, String keyString, int... keyCodes) {
        this.resId = resId;
        this.keyCodes = keyCodes;
        this.keyString = keyString;
    }
}
