// Stand-in for the CyberLink UPnP library's IconList: a device's icons in description order.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list here, not a Vector as in the library.
 */
public class IconList {

	private final List<Icon> list = new ArrayList<Icon>();

	void add(Icon icon) {
		list.add(icon);
	}

	public int size() {
		return list.size();
	}

	Icon getIcon(int index) {
		return list.get(index);
	}
}
