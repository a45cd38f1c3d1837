// Stand-in for the CyberLink UPnP library's DeviceList: a list of devices, safe to read while a
// search adds to it from another thread.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list here, whereas the library's DeviceList is itself a Vector.
 */
public class DeviceList {

	private final List<Device> list = new ArrayList<Device>();

	public synchronized void add(Device dev) {
		list.add(dev);
	}

	synchronized void remove(Device dev) {
		list.remove(dev);
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized Device getDevice(int index) {
		return list.get(index);
	}
}
