// Stand-in for the CyberLink UPnP library's ServiceList: a device's services in description order.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class ServiceList {

	private final List<Service> list = new ArrayList<Service>();

	void add(Service service) {
		list.add(service);
	}

	public int size() {
		return list.size();
	}

	public Service getService(int index) {
		return list.get(index);
	}
}
