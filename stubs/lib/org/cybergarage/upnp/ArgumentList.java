// Stand-in for the CyberLink UPnP library's ArgumentList: arguments in SCPD order.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list here, whereas the library's ArgumentList is itself a Vector.
 */
public class ArgumentList {

	private final List<Argument> list = new ArrayList<Argument>();

	void add(Argument arg) {
		list.add(arg);
	}

	public int size() {
		return list.size();
	}

	public Argument getArgument(int index) {
		return list.get(index);
	}

	/** The argument with this name, or null. */
	public Argument getArgument(String name) {
		for (Argument arg : list) {
			if (arg.getName().equals(name))
				return arg;
		}
		return null;
	}
}
