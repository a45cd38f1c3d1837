// Stand-in for the CyberLink UPnP library's Argument: one argument of an action as the SCPD declares
// it, with the value to send or the value read back ("" until set).
package org.cybergarage.upnp;

public class Argument {

	private final String name;
	private final boolean out;
	private String value = "";

	Argument(String name, String direction) {
		this.name = name;
		this.out = "out".equalsIgnoreCase(direction);
	}

	/**
	 * Package-private here, while the library's Argument has it public.
	 */
	String getName() {
		return name;
	}

	boolean isOutDirection() {
		return out;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}
}
