// Stand-in for the CyberLink UPnP library's SearchResponseListener: told of each answer to an
// M-SEARCH, after the answering device has been added to the control point's list.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {
	void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
}
