// Stand-in for the CyberLink UPnP library's NotifyListener. The replacement never listens on the
// SSDP multicast group, so no NOTIFY reaches it and this is never called.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface NotifyListener {
	void deviceNotifyReceived(SSDPPacket ssdpPacket);
}
