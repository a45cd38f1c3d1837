// Stand-in for the CyberLink UPnP library's EventListener. The replacement has no GENA event
// subscriptions, so this is never called.
package org.cybergarage.upnp.event;

public interface EventListener {
	void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
